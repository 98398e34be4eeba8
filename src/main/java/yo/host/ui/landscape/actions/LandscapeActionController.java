/*
 * Keeps the organizer's selection of landscapes and runs actions on it, reporting each change
 * through LiveData objects the owner supplies with setters. Those setters, setParams and
 * setLandscapeEditor must be called before the methods that use their fields, which are not
 * null-checked; only messageLive is created here. Selection methods keep each item's isChecked
 * flag in step with selectedLandscapes, posting an ItemPosition per changed row and an
 * ActionModeState for the menu. Deletion has two steps: requestDelete posts a confirmation, then
 * startDelete removes files on a BackgroundTask and finishDelete updates the categories. share,
 * edit and openBinding act on the first selected item.
 */
package yo.host.ui.landscape.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.collection.CollectionUtil;
import rs.lib.locale.Localizer;
import rs.lib.task.BackgroundTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.Require;

import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.organizer.SingleLiveEvent;
import yo.host.ui.landscape.state.data.BooleanOption;
import yo.host.ui.landscape.state.data.LandscapeRequest;
import yo.host.ui.landscape.state.data.PagerState;
import yo.host.ui.landscape.state.data.ActionModeState;
import yo.host.ui.landscape.state.data.flags.ItemPosition;
import yo.host.ui.landscape.state.data.flags.ItemUpdate;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * Encapsulates action mode actions including "share", "delete", etc.
 */
public class LandscapeActionController {

	private Context context = Platform.getInstance().getContext();
	private Map<String, LandscapeCategory> landscapeHolders;
	private MutableLiveData<ItemPosition> changeSignal;
	private MutableLiveData<ItemUpdate> messageLive = new SingleLiveEvent<>();
	private MutableLiveData<PagerState> deleteConfirmationLive;
	private MutableLiveData<BooleanOption> progressLive;
	private MutableLiveData<ActionModeState> stateLive;
	/**
	 * Non-null only while a delete is pending. startDelete requires it to be null, and both
	 * doFinish and cancelDelete clear it.
	 */
	private BackgroundTask<List<LandscapeItem>> deleteTask;
	private MutableLiveData<LandscapeRequest> shareLive;
	/**
	 * finishDelete and clearSelection find each item with indexOf in its category's list, so these
	 * are expected to be entries of those lists. An item not found yields position -1.
	 */
	private List<LandscapeItem> selectedLandscapes = new ArrayList<LandscapeItem>();
	private Picasso picasso = Picasso.with(Platform.getInstance().getContext());

	private LandscapePicker landscapeEditor;
	private LandscapeOrganizerParams params;

	/**
	 * Detaching the finish handlers means finishDelete never runs for this task, and startDelete
	 * may start a new one.
	 */
	public void cancelDelete() {
		if (deleteTask != null) {
			deleteTask.onFinishSignal.removeAll();
			deleteTask = null;
		}
	}

	/**
	 * Starts a fresh selection holding only this item, with a newly built active state.
	 */
	public void selectLandscape(int pageIndex, LandscapeItem landscape) {
		selectedLandscapes.clear();
		landscape.isChecked = true;
		selectedLandscapes.add(landscape);

		ActionModeState state = new ActionModeState(true);
		updateActionState(state);
		stateLive.setValue(state);

		ItemPosition itemPosition = new ItemPosition();
		itemPosition.type = landscape.type;
		itemPosition.position = pageIndex;
		itemPosition.changed = true;
		changeSignal.setValue(itemPosition);

	}

	/**
	 * Binding is enabled only when exactly one item is selected. Edit and share additionally need
	 * a "user" item in the selection. For example, one non-user item enables binding only, and two
	 * items of any type enable nothing.
	 */
	private void updateActionState(ActionModeState state) {
		LandscapeItem userLandscape = CollectionUtil.find(selectedLandscapes, new CollectionUtil.Condition<LandscapeItem>() {
			@Override
			protected boolean condition() {
				return "user".equals(item.type);
			}
		});
		boolean hasUser = userLandscape != null;
		if (selectedLandscapes.size() == 1) {
			state.editEnabled = true;
			state.shareEnabled = true;
			state.bindingEnabled = true;
		} else {
			state.editEnabled = false;
			state.shareEnabled = false;
			state.bindingEnabled = false;
		}
		if (!hasUser) {
			state.editEnabled = false;
			state.shareEnabled = false;
		}
	}

	public void toggleLandscape(int pageIndex, LandscapeItem landscape) {
		// Toggling flips the checked flag and keeps selectedLandscapes in step.
		boolean isSelected = landscape.isChecked;
		landscape.isChecked = !isSelected;
		if (!isSelected) {
			selectedLandscapes.add(landscape);
		} else {
			selectedLandscapes.remove(landscape);
		}
		// The current state object is updated in place and posted again, so stateLive must already
		// hold a value while items are selected.
		if (!selectedLandscapes.isEmpty()) {
			ActionModeState state = stateLive.getValue();
			updateActionState(state);
			stateLive.setValue(state);
		}
		ItemPosition itemPosition = new ItemPosition();
		itemPosition.type = landscape.type;
		itemPosition.position = pageIndex;
		itemPosition.changed = true;
		changeSignal.setValue(itemPosition);

		// Posted after the row signal, so unchecking the last item both repaints that row and ends
		// action mode.
		if (selectedLandscapes.isEmpty()) {
			stateLive.setValue(new ActionModeState(false));
		}
	}

	/**
	 * Needs at least one selected item. With exactly one, the message names its title; with more,
	 * a generic question is used. The visible PagerState carries the text to the confirmation
	 * observer.
	 */
	public void requestDelete() {
		final String msg = (selectedLandscapes.size() > 1) ? Localizer.localize("Delete landscapes?") :
				Localizer.format("Delete landscape \"{0}\"?", selectedLandscapes.get(0).title);
		PagerState data = new PagerState(true);
		data.message = msg;
		this.deleteConfirmationLive.setValue(data);
	}


	public void startDelete() {

		progressLive.setValue(BooleanOption.on);

		// Only one delete may run at a time; a second call before the first finishes fails here.
		Require.isTrue(deleteTask == null, "myDeleteTask NOT null!");
		deleteTask = new BackgroundTask<List<LandscapeItem>>() {

			private List<LandscapeItem> deleted;
			private List<LandscapeItem> undeleted;

			@Override
			protected void doRun() {
				Debug.log("ActionModeController", "doRun: delete %d items", selectedLandscapes.size());
				ArrayList<LandscapeItem> list = new ArrayList<LandscapeItem>(selectedLandscapes.size());
				List<LandscapeItem> undeletableList = new ArrayList<LandscapeItem>();
				collectDeletable(list, undeletableList);
				deleted = list;
				undeleted = undeletableList;
			}

			@Override
			protected void doFinish(TaskEvent e) {
				finishDelete(undeleted, deleted);
				deleteTask = null;
			}
		};

		deleteTask.start();
	}


	/**
	 * Items that could not be deleted are unchecked and repainted in place. Deleted items are
	 * unchecked, signalled as removed, and dropped from their category. If the deleted id matches
	 * params.selectedLandscapeId, the category loses isRecent and a change message is posted.
	 * Action mode ends last.
	 */
	private void finishDelete(List<LandscapeItem> undeleted, List<LandscapeItem> deleted) {
		progressLive.setValue(BooleanOption.off);

		for (int i = 0; i < undeleted.size(); i++) {
			LandscapeItem item = undeleted.get(i);
			item.isChecked = false;

			String type = item.type;
			LandscapeCategory category = landscapeHolders.get(type);
			ItemPosition position = new ItemPosition();
			position.type = item.type;
			position.position = category.landscapes.indexOf(item);
			position.changed = true;
			changeSignal.setValue(position);
		}

		for (int i = 0; i < deleted.size(); i++) {
			LandscapeItem item = deleted.get(i);

			String type = item.type;
			LandscapeCategory category = landscapeHolders.get(type);

			item.isChecked = false;

			ItemPosition position = new ItemPosition();
			position.type = item.type;
			// The index is read before the removal, so the signal carries the row's old position.
			// An item at index 3 is reported as removed at 3 while the list shrinks by one.
			position.position = category.landscapes.indexOf(item);
			position.removed = true;

			category.landscapes.remove(item);
			changeSignal.setValue(position);

			if (item.id.equals(params.selectedLandscapeId)) {
				// the deleted landscape was the selected one
				category.isRecent = false;
				ItemUpdate update = new ItemUpdate(category.type);
				update.isChanged = true;
				messageLive.setValue(update);
			}
		}

		resetState();
	}

	private void collectDeletable(List<LandscapeItem> deleted, List<LandscapeItem> undeletable) {
		for (LandscapeItem landscape : selectedLandscapes) {
			String localPath = landscape.landscapeInfo.getLocalPath();
			if (localPath == null) {
				undeletable.add(landscape);
				continue;
			}
			File file = new File(localPath);
			boolean deleteOk = file.delete();
			if (!deleteOk) {
				undeletable.add(landscape);
				continue;
			}

			deleted.add(landscape);

			String previewPath = landscape.previewPath.replace("file://", "");
			File preview = new File(previewPath);
			preview.delete();
			picasso.invalidate(preview);
		}
	}

	private void resetState() {
		stateLive.setValue(new ActionModeState(false));
	}


	/**
	 * Turns on progress and posts a share request with the first selected item's file under
	 * EXTRA_STREAM. onActivityResult turns progress off afterwards.
	 */
	public void share() {
		progressLive.setValue(new BooleanOption(true));

		LandscapeItem landscape = selectedLandscapes.get(0);
		LandscapeInfo info = landscape.landscapeInfo;
		ArrayList<File> files = new ArrayList<File>();
		files.add(new File(info.getLocalPath()));

		LandscapeRequest data = new LandscapeRequest();
		// Request kind 6 (share) goes to whoever observes shareLive.
		data.kind = 6;

		Uri shareUri;
		Bundle extras = new Bundle();

		ArrayList<Uri> list = new ArrayList<Uri>();
		for (File file : files) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				shareUri = Uri.fromFile(file);
			} else {
				shareUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
			}
			list.add(shareUri);
		}

		extras.putParcelableArrayList(Intent.EXTRA_STREAM, list);
		data.extras = extras;
		shareLive.setValue(data);

	}

	/**
	 * Hands the first selected item to the picker and ends action mode; openBinding below follows
	 * the same pattern.
	 */
	public void edit() {
		LandscapeItem item = selectedLandscapes.get(0);
		landscapeEditor.editLandscape(item);

		resetState();
	}

	public void openBinding() {
		LandscapeItem item = selectedLandscapes.get(0);
		landscapeEditor.openBinding(item);

		resetState();
	}

	public void setDeleteConfirmationLive(MutableLiveData<PagerState> heavyActionLive) {
		this.deleteConfirmationLive = heavyActionLive;
	}

	public void setStateLive(MutableLiveData<ActionModeState> actionModeStateLive) {
		this.stateLive = actionModeStateLive;
	}

	public void setChangeSignal(MutableLiveData<ItemPosition> changeSignal) {
		this.changeSignal = changeSignal;
	}

	public void setProgressLive(MutableLiveData<BooleanOption> progressLive) {
		this.progressLive = progressLive;
	}

	public void setLandscapeHolders(Map<String, LandscapeCategory> landscapeHolders) {
		this.landscapeHolders = landscapeHolders;
	}

	/**
	 * Unchecks and repaints each selected row, then empties the selection and ends action mode.
	 */
	public void clearSelection() {
		CollectionUtil.forEach(selectedLandscapes, new CollectionUtil.Action<LandscapeItem>() {
			@Override
			public void run() {
				item.isChecked = false;
				LandscapeCategory category = landscapeHolders.get(item.type);

				ItemPosition position = new ItemPosition();
				position.type = item.type;
				position.position = category.landscapes.indexOf(item);
				position.changed = true;
				changeSignal.setValue(position);
			}
		});
		selectedLandscapes.clear();
		stateLive.setValue(new ActionModeState(false));
	}

	public void setLandscapeEditor(LandscapePicker landscapeEditor) {
		this.landscapeEditor = landscapeEditor;
	}

	public void setShareLive(MutableLiveData<LandscapeRequest> shareLive) {
		this.shareLive = shareLive;
	}

	/**
	 * Ignores the result code and intent; it only hides progress and ends action mode after share.
	 */
	public void onActivityResult(int resultCode, Intent data) {
		progressLive.setValue(new BooleanOption(false));
		stateLive.setValue(new ActionModeState(false));
	}

	public LiveData<ItemUpdate> getMessages() {
		return messageLive;
	}

	public void setParams(LandscapeOrganizerParams params) {
		this.params = params;
	}
}
