/*
 * Holds one rain scan: four MomentWeather slots, four local times indexed by day part, and an
 * optional error. Static helpers map weather to a precipitation slot and a local time to a day
 * part.
 */
package yo.notification;

import rs.lib.ErrorInfo;
import rs.lib.time.Time;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

class RainScanResult {
    public MomentWeather[] dayWeather = new MomentWeather[4];
    public Long[] dayTimes = new Long[4];
    public ErrorInfo error;

    /**
     * Thunder wins over other types: thunder with rain still yields 3. Rain alone gives 1, hail 2,
     * none -1.
     */
    public static int getPrecipitationType(MomentWeather mw) {
        Precipitation prec = mw.sky.precipitation;
        int rainId = -1;
        if (prec.isRain()) {
            rainId = 1;
        } else if (prec.isHail()) {
            rainId = 2;
        }
        rainId = mw.sky.thunderstorm.have() ? 3 : rainId;
        return rainId;
    }

    /**
     * Hours 5–11 give 0, 12–16 give 1, 17–21 give 2, and 22–04 give 3; for example, 23:30 gives 3.
     */
    public static int getDayPartIndex(long time) {
        int h = Time.hourOfDay(time);
        if (h >= 5 && h < 12) {
            return 0;
        } else if (h >= 12 && h < 17) {
            return 1;
        } else if (h >= 17 && h < 22) {
            return 2;
        }
        return 3;
    }

    public MomentWeather getMorning() {
        return this.dayWeather[0];
    }

    public void setMorning(MomentWeather mw) {
        this.dayWeather[0] = mw;
    }

    public MomentWeather getNight() {
        return this.dayWeather[3];
    }

    public void reset() {
        this.dayTimes = new Long[4];
    }
}
