/*
 * Groups a list of JSON strings into upload batches of ReportInfoBean, all tagged with one
 * bigDataId, app id and start time per call. A string longer than Consts.BIG_DATA_SLICE_SIZE
 * characters is cut into numbered slices, and each slice goes out alone as a one-element batch.
 * Shorter strings are packed into shared batches until their running length passes that size.
 * Batches come out in input order.
 */
package cn.dradaria.analytic.util;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.analytic.sdk.NubiaConfig;
import cn.dradaria.trafficcontrol.bean.ReportInfoBean;

import java.util.ArrayList;
import java.util.List;

public class CommonInfoFactory {

    /**
     * Returns an empty outer list when jsonList is null or empty or when NubiaConfig.sAppId is
     * empty; a null element makes json.length() throw NullPointerException.
     */
    public static  ArrayList<ArrayList<ReportInfoBean>> splitContexts(Context context, List<String> jsonList) {
        ArrayList<ArrayList<ReportInfoBean>> contentListArrayList = new ArrayList<ArrayList<ReportInfoBean>>();
        if (jsonList != null && jsonList.size() > 0) {
            String appID = NubiaConfig.sAppId;
            if (!TextUtils.isEmpty(appID)) {
                long startTimeValue = System.currentTimeMillis();
                // Every bean from this call shares this id: the current millis, an underscore and
                // a three-digit number from random().
                String bigDataId = String.valueOf(startTimeValue) + "_" + random();
                ArrayList<ReportInfoBean> listContent = new ArrayList<ReportInfoBean>();
                // Running character count of the open batch. Each string is added before the
                // checks below, so a batch closes only once a string would take it past the slice
                // size.
                int sum = 0;
                for (int i = 0; i < jsonList.size(); i++) {
                    String json = jsonList.get(i);
                    int length = json.length();
                    sum += length;
                    if (length > Consts.BIG_DATA_SLICE_SIZE) {
                        // Ceiling division: for length 5000, 5000 / 2048 gives 2 and the remainder
                        // 904 raises it to 3. Since length exceeds the slice size, count is at
                        // least 2, so the first and last slice never coincide.
                        int count = length / Consts.BIG_DATA_SLICE_SIZE;
                        int temp = length % Consts.BIG_DATA_SLICE_SIZE;
                        if (temp > 0) {
                            count++;
                        }
                        // The open batch of shorter strings is closed first, so it is not lost.
                        if (listContent.size() > 0) {
                            contentListArrayList.add(listContent);
                            listContent = new ArrayList<ReportInfoBean>();
                        }
                        for (int j = 0; j < count; j++) {
                            ReportInfoBean entity = new ReportInfoBean();
                            entity.setBigDataId(bigDataId);
                            entity.setAppId(appID);
                            entity.setStartTime(startTimeValue);
                            entity.setSeqNumber(j + 1);
                            entity.setSlice(Consts.SLICE);
                            // For length 5000 the slices are [0,2048) as FIRST_SLICE, [2048,4096)
                            // as MIDDLE_SLICE and the 904-character tail as LAST_SLICE, with
                            // seqNumber 1 to 3.
                            if (j == 0) {
                                entity.setSlicePos(Consts.FIRST_SLICE);
                                entity.setValue(json.substring(j * Consts.BIG_DATA_SLICE_SIZE, (j + 1)
                                        * Consts.BIG_DATA_SLICE_SIZE));
                            } else if (j == (count - 1)) {
                                entity.setSlicePos(Consts.LAST_SLICE);
                                entity.setValue(json.substring(j * Consts.BIG_DATA_SLICE_SIZE));
                            } else {
                                entity.setSlicePos(Consts.MIDDLE_SLICE);
                                entity.setValue(json.substring(j * Consts.BIG_DATA_SLICE_SIZE, (j + 1)
                                        * Consts.BIG_DATA_SLICE_SIZE));
                            }
                            ArrayList<ReportInfoBean> entities = new ArrayList<ReportInfoBean>();
                            entities.add(entity);
                            contentListArrayList.add(entities);
                            // After the last slice the count restarts at zero; listContent is
                            // already empty because the open batch was closed before slicing.
                            if (j == (count - 1)) {
                                listContent.clear();
                                sum = 0;
                            }
                        }
                    } else {
                        ReportInfoBean entity = new ReportInfoBean();
                        // The sum already includes this string. If it overflows, the open batch
                        // closes and this string starts a new one. Example: 1500 characters plus
                        // 700 gives 2200 > 2048, so a new batch opens with sum 700.
                        if (sum > Consts.BIG_DATA_SLICE_SIZE) {
                            contentListArrayList.add(listContent);
                            listContent = new ArrayList<ReportInfoBean>();
                            sum = length;
                        }
                        entity.setBigDataId(bigDataId);
                        entity.setAppId(appID);
                        entity.setStartTime(startTimeValue);
                        // Whole strings get NO_SLICE and no sequence number or slice position.
                        entity.setSlice(Consts.NO_SLICE);
                        entity.setValue(json);
                        listContent.add(entity);
                    }
                }
                // Adds the last open batch; an empty one is not added.
                if (listContent.size() > 0) {
                    contentListArrayList.add(listContent);
                }
            }
        }
        return contentListArrayList;
    }
    /**
     * Math.random() lies in [0, 1), so the sum lies in [100, 1000) and the cast yields 100 to 999,
     * always three digits.
     */
    private static String random() {
        return String.valueOf((int) (Math.random() * 900 + 100));
    }
}
