/*
 * Lays out a row of weather icons over a time bar: one large icon at the current time for a live
 * day, small icons at forecast point start positions, overlap resolution between neighbours, and
 * extra icons spread across wide gaps. doLayout hides every child, resets the icon counter, then
 * runs layoutDay for today and, when live and tomorrow is visible, for tomorrow. Icons are reused
 * children looked up by name, so each pass hands them out in the same order. The location listener
 * is attached only while on stage and invalidates the layout on weather, info or full changes.
 */
package yo.lib.yogl.ui.timeBar;

import java.util.List;

import rs.lib.Debug;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;
import rs.lib.display.MovieClipFactory;
import rs.lib.time.Moment;
import rs.lib.time.Time;
import rs.lib.yogl.display.LayoutContainer;

import yo.lib.AppSession;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.weather.WeatherIcon;

public class WeatherLayer extends LayoutContainer {
	private EventListener<Event> onLocationChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			if (delta.all || delta.weather != null || delta.info) {
				invalidateAll();
			}
		}
	};
	private MovieClipFactory mySmallWeatherIconMc;
	private MovieClipFactory myLargeWeatherIconMc;
	private int myDirectionSign = 1;
	/**
	 * Names forecast icons "icon_0", "icon_1" and so on; reset to 0 at each layout and not reset
	 * between the two day passes, so tomorrow's icons continue the numbering.
	 */
	private int myIconIndex = 0;
	/**
	 * When true, overlap hiding and same-weather merging are skipped so every forecast point stays
	 * visible.
	 */
	private boolean myDebugShowAllIcons = false;
	private TimeBar myHost;

	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		mySmallWeatherIconMc = new MovieClipFactory( AppSession.getCurrent().assets.get("weather_icons") );
		myLargeWeatherIconMc = new MovieClipFactory( AppSession.getCurrent().assets.get("weather_icons_large") );
	}

	@Override
	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The same listener instance is removed in doStageRemoved, so it is subscribed only while
		// on stage.
		myHost.getLocation().onChange.add(onLocationChange);
		invalidateAll();
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		super.doStageRemoved();
	}

	@Override
	protected void doLayout() {
		float density = stage.getUiManager().dpiScale;
		Moment moment = myHost.getMoment();
		boolean isTimeLive = moment.isLive();
		long timeMs = moment.getLocalDay();
		
		// Every child is hidden first; layoutDay re-shows only the icons it requests, so icons
		// left over from an earlier pass with more points stay hidden.
		int n = children.size();
		for(int i = 0; i < n; i++) {
			WeatherIcon child = (WeatherIcon)children.get(i);
			child.setVisible(false);
		}
		setHeight(25 * density);
		myIconIndex = 0;
		
		// Live mode starts today at the current local time rather than the day start; tomorrow
		// starts one day after the moment's local day and runs to the time at the bar's right
		// edge.
		long today = isTimeLive ? Time.getLocalTime(moment.getTimeZone()) : timeMs;
		long tomorrow = timeMs + Time.DAY;
		layoutDay(today, tomorrow);
		
		if (myHost.isTomorrowVisible() && isTimeLive) {
			layoutDay(tomorrow, myHost.getTimeForX(getWidth()));
		}
	}
	
	private void layoutDay(long dayStartMs, long endMs) {
		float density = stage.getUiManager().dpiScale;
		long t = System.currentTimeMillis();
		Moment moment = myHost.getMoment();
		float timeZone = moment.getTimeZone();
		long startMs = Time.trimToDay(dayStartMs);
		long liveGmtMs = Time.getLocalTime(timeZone);
		// Only a live moment whose local day matches dayStartMs gets the live icon and the
		// half-hour start offset.
		boolean isToday = moment.isLive() && Time.trimToDay(dayStartMs) == moment.getLocalDay();
		
		// One second before the next midnight; times past the day are clamped to it so their x
		// stays inside today.
		long endTmpMs = startMs + Time.DAY - 1000;
		float maxRight = myHost.getXForTime(endTmpMs);
		
		float liveX = Float.NaN;
		WeatherIcon liveIcon = null;
		if (isToday) {
			liveIcon = requestLiveIcon();
			long gmt = Time.getCurrentGmt();
			boolean isNight = myHost.getLocation().isNightAtGmt(gmt);
			liveIcon.selectWeather(myHost.getLocation().weather.current.weather, isNight);
			liveX = myHost.getXForTime(liveGmtMs);
			// The live icon is centred on the current time, shifted 2 dp left.
			liveIcon.setX(liveX - 2 * density - liveIcon.getWidth() / 2);
			liveIcon.setY(0);
		}
		
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		List<WeatherPoint> forecastPoints = forecast.forecastPoints;
		// find first and last point
		int iStartPoint = isToday ? 
				forecast.findForecastPointIndexForGmt(Time.getCurrentGmt() + 30 * 60 * 1000) : 
					forecast.findForecastPointIndexForGmt(Time.toGmt(startMs, timeZone));
				
		int iEndPoint = forecast.findForecastPointIndexForGmt(Time.toGmt(endMs, timeZone));
		if (iStartPoint == -1 && iEndPoint != -1) {
			iStartPoint = 0;
		} else if (iStartPoint != -1 && iEndPoint == -1) {
			iEndPoint = forecastPoints.size() - 1;
		} 
		if (iStartPoint == -1)
			return;
		
		if (isToday) {
			long liveEndTime = liveGmtMs + (long)(MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS * Time.HOUR);
			myHost.getXForTime(liveEndTime);
		}
		
		
		// prevIcon is the last committed icon that fills start from; icon is the pending one from
		// the previous point, still open to being hidden or merged.
		WeatherIcon prevIcon = null;
		WeatherIcon icon = null;
		boolean isHourlyIcon = false;
		// the last icon was pushed right to clear an overlap
		boolean isShifted = false;
		for(int i = iStartPoint; i <= iEndPoint; i++) {
			WeatherPoint fp = forecastPoints.get(i);
			// Forecast times are GMT; adding the zone offset in hours times Time.HOUR makes them
			// local, e.g. +2.5 adds 9000000 ms.
			long st = fp.getStart() + (long)(timeZone * Time.HOUR);
			if (isToday && st >= startMs + Time.DAY)
				st = endTmpMs;
			float fpLeftX = myHost.getXForTime(st);
			
			long et = fp.getEnd() + (long)(timeZone * Time.HOUR);
			if (isToday && et >= startMs + Time.DAY)
				et = endTmpMs;
			float fpRightX = myHost.getXForTime(et); 

			// A left edge before the side margin is pulled to it.
			if (fpLeftX < myHost.sideMargin)
				fpLeftX = myHost.sideMargin;
			boolean isNight = myHost.getLocation().isNightAtGmt(fp.getStart());
			WeatherIcon pointIcon = requestForecastIcon();
			pointIcon.selectWeather(fp.getWeather(), isNight);
			
			// True when this point shows the same frame as the last committed icon.
			isHourlyIcon = prevIcon != null && pointIcon.frameIndex == prevIcon.frameIndex;
			
			float centerX;
			
			// A point that would start left of the slot just right of the live icon is handled
			// here. With the live icon's frame it is hidden. With a different frame and nonzero
			// importance it is centred half an hour from now, and the live icon is pulled left so
			// it overlaps the point by at most 4 dp. With importance 0 it keeps that slot.
			if (isToday && !Float.isNaN(liveX)) {
				centerX = liveIcon.getX() + liveIcon.getWidth() + pointIcon.getWidth() / 2;
				if (fpLeftX < centerX) {
					if (liveIcon.frameIndex != pointIcon.frameIndex) {
						float halfHourCenterX = myHost.getXForTime(liveGmtMs + 30 * 60 * 1000);
						int importance =  WeatherIcon.getImportanceIndex(pointIcon.frameIndex);
						if (importance != 0) {
							float rightX = halfHourCenterX - pointIcon.getWidth() / 2 + 4 * density;
							if (liveIcon.getX() + liveIcon.getWidth() > rightX) {
								liveIcon.setX(rightX - liveIcon.getWidth());
							}
							centerX = halfHourCenterX;
						}
					} else {
						pointIcon.setVisible(false);
						centerX = fpLeftX;
					}
				} else {
					centerX = fpLeftX;
				}
			} else {
				// set coordinates 
				centerX = fpLeftX;
			}
			// Icons reaching past the day's last x are hidden but still positioned.
			if (centerX + pointIcon.getWidth() > myHost.sideMargin + maxRight) {
				pointIcon.setVisible(false);
			}
			
			pointIcon.setX((int)(centerX - pointIcon.getWidth() / 2));
			pointIcon.setY((int)(2 * density));
			
			WeatherIcon base = icon != null ? icon : prevIcon;
			float margin = 0;
			boolean hasOverlap = false;
			float depth = 0;
			if (base != null) {
				// Overlap in pixels of base's right edge past the point's left edge; margin is 0,
				// so the terms cancel. E.g. base x=100, width 30 and point x=120 give depth 10.
				depth = base.getX() + base.getWidth() - margin - (pointIcon.getX() + margin); 
				hasOverlap = depth > 0 && !myDebugShowAllIcons; 
			}
			if (hasOverlap) {
				// we have overlap
				int importance1 = WeatherIcon.getImportanceIndex(pointIcon.frameIndex);
				int importance2 = WeatherIcon.getImportanceIndex(base.frameIndex);
				// A base with a lower importance index than the point is hidden. Otherwise the
				// point is pushed right of base when the overlap is at most half its width, when
				// nothing was shifted before, or when base is more important. Otherwise an hourly
				// repeat is dropped in favour of the pending icon, or else the pending icon is
				// hidden and the point moves no further left than base.
				if (importance2 < importance1) {
					base.setVisible(false);
					isShifted = false;
				} else if (!(depth > (pointIcon.getWidth() - margin) / 2) || !isShifted || importance2 > importance1) {
					pointIcon.setX(base.getX() + base.getWidth() - margin);
					isShifted = true;
				} else if (isHourlyIcon) {
					// sameIcon
					pointIcon.setVisible(false);
					// fall back to the pending icon
					if (icon != null) {
						pointIcon = icon;
						icon = null;
					} else {
						pointIcon = null;
						isShifted = false;
					}
				} else {
					if (icon != null) {
						icon.setVisible(false);
						if (pointIcon.getX() + margin < base.getX() + margin)
							pointIcon.setX(base.getX() - margin);
						else
							isShifted = false;
					} else 
						isShifted = false;
				}
			} else
				isShifted = false;
			// A surviving pending icon is committed: the gap from prevIcon up to it is filled
			// first, then it becomes prevIcon.
			if (icon != null && icon.isVisible()) {
				// fill gap between prevIcon and icon
				fillForecastIcons(prevIcon, icon.getX() + margin);
				prevIcon = icon;
			}
			// Same weather as the committed icon: the point is dropped and prevIcon keeps the
			// higher precipitation chance.
			if (prevIcon != null && pointIcon != null && pointIcon.isVisible() && prevIcon.frameIndex == pointIcon.frameIndex && !myDebugShowAllIcons) {
				// merge pointIcon with prevIcon
				float prevPc = prevIcon.getPrecipitationChance();
				float pc = pointIcon.getPrecipitationChance();
				if (!Float.isNaN(pc) && !Float.isNaN(prevPc) && pc > prevPc) {
					prevIcon.setPrecipitationChance(pc);
				}
				pointIcon.setVisible(false);
				pointIcon = null;
				isShifted = false;
			}
			icon = pointIcon;
			// At the last point the remaining gap is filled out to that point's right edge, with
			// doExpand spreading icons to the end.
			if (i == iEndPoint && prevIcon != null) {
				if (icon != null && icon.isVisible()) {
					fillForecastIcons(prevIcon, icon.getX() + margin);
					fillForecastIcons(icon, fpRightX, true);
				} else {
					fillForecastIcons(prevIcon, fpRightX, true);
				}
			}
		}
		
		// Icons are placed left to right in time; for right-to-left locales each visible one is
		// mirrored across the layer width, once: today's pass leaves it to tomorrow's, which
		// follows when tomorrow is visible.
		boolean isRtl = Localizer.isRtl && !(isToday && myHost.isTomorrowVisible());
		int n = children.size();
		for(int i = 0; i < n; i++) {
			WeatherIcon child = (WeatherIcon)children.get(i);
			if (!child.isVisible())
				continue;
			if (isRtl) {
				// Mirrors across the layer width, e.g. width 300, x 20 and child width 30 give x
				// 250.
				float x = getWidth() - child.getX() - child.getWidth();
				child.setX(x);
			}
		}
		
		if (Debug.traceEnabled)
			Debug.log("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - t));
	}
	
	/**
	 * The live icon is a single named child, created once from the large factory and shown at full
	 * alpha.
	 */
	private WeatherIcon requestLiveIcon() {
		String name = "icon_live";
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.create());
			icon.name = name;
			addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(1);
		return icon;
	}

	/**
	 * Forecast icons come from the small factory at 0.9 alpha.
	 */
	private WeatherIcon requestForecastIcon() {
		String name = "icon_" + myIconIndex;
		myIconIndex++;
		
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.create());
			icon.name = name;
			addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(0.9f);
		return icon;
	}
	
	private void fillForecastIcons(WeatherIcon startIcon, float endX) {
		fillForecastIcons(startIcon, endX, false);
	}

	/**
	 * Starts right of startIcon less a 2 dp margin and fits up to four icons, each needing 2.5
	 * icon widths. E.g. density 1, startIcon width 30 and totalWidth 200: iconWidth 26, n =
	 * floor(200/65) = 3, gap = (200-78)/4 = 30.5, or 122/3 ≈ 40.7 with doExpand so the last gap
	 * ends at endX. A zero or negative width gives n ≤ 0 and places nothing.
	 */
	private void fillForecastIcons(WeatherIcon startIcon, float endX, boolean doExpand) {
		if (startIcon == null)
			return;
		if (Float.isNaN(endX)) {
			Debug.error("endX is Float.NaN");
			return;
		}
		float density = stage.getUiManager().dpiScale;
		float timeZone = myHost.getMoment().getTimeZone();
		float margin = 2 * density;
		float startX = startIcon.getX() + startIcon.getWidth() - margin;
		float iconWidth = startIcon.getWidth() - 2 * margin;
		float totalWidth = endX - startX;
		int n = (int)Math.floor(totalWidth / (iconWidth + iconWidth * 1.5f));
		if (n > 4)
			n = 4;
		float gap = (totalWidth - n * iconWidth) / (n + 1);
		if (doExpand)
			gap = (totalWidth - n * iconWidth) / n;
		float firstX = startX + gap;
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		for(int i = 0; i < n; i++) {
			float x = firstX + i * (iconWidth + gap);
			// The slot's local time is turned back to GMT by subtracting the zone offset before
			// the forecast lookup.
			long gmt = myHost.getTimeForX(x) - (long)(timeZone * Time.HOUR);
			WeatherPoint fp = forecast.findForecastPointForGmt(gmt);
			boolean isNight = myHost.getLocation().isNightAtGmt(gmt);
			WeatherIcon icon = requestForecastIcon();
			// A missing forecast point throws in debug builds; otherwise the icon is hidden and
			// skipped.
			if (fp == null) {
				if (Debug.isDebug) 
					throw new RuntimeException("fp is null, gmt=" + gmt + ", x=" + x + ", i=" + i + ", n=" + n + ", availableWidth=" + totalWidth + ", startIcon.getWidth()=" + startIcon.getWidth() + ", endX=" + endX);
				icon.setVisible(false);
				continue;
			}
			icon.selectWeather(fp.getWeather(), isNight);
			icon.setX(x);
			// Fill icons share the start icon's row.
			icon.setY(startIcon.getY());
		}
	}
	
	public void setDebugShowAllIcons(boolean value) {
		// Re-layout is requested only when the flag actually changes.
		if (myDebugShowAllIcons == value)
			return;
		myDebugShowAllIcons = value;
		invalidate();
	}
	
	public boolean isDebugShowAllIcons() {
		return myDebugShowAllIcons;
	}
}
