/*
 * A showcase row with its group rows, those whose showcase_id equals its id.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

public class ShowcaseWithGroups {
	@Embedded
	public ShowcaseEntity showcase;

	@Relation(parentColumn = "id", entityColumn = "showcase_id")
	public List<GroupEntity> groups;
}
