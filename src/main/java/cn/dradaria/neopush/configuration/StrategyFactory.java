/*
 * Builds a wake-up strategy from a JSON object by handing the object to the parse method that its
 * type field selects.
 */
package cn.dradaria.neopush.configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class StrategyFactory {
    public static Strategy createStrategy(JSONObject jsonObject) throws JSONException {
        Strategy strategy = null;

        // Returns null when switch_on is not 1 or type is not 1, 2 or 3, and a missing key reads
        // as 0, which falls into either case. Each parse method re-reads switch_on, which is 1 by
        // then.
        boolean enable = jsonObject.optInt("switch_on") == 1;
        if (enable) {
            // type: 1 随机，2 递增，3 固定
            int type = jsonObject.optInt("type");
            if (type == 1) {
                strategy = RandomStrategy.parse(jsonObject);
            } else if (type == 2) {
                strategy = IncreaseStrategy.parse(jsonObject);
            } else if (type == 3) {
                strategy = AverageStrategy.parse(jsonObject);
            }
        }
        return strategy;
    }
}
