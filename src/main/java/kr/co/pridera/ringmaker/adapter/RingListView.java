/*
 * Contract that a list screen implements to receive ring models and to show or hide a loading
 * indicator.
 */
package kr.co.pridera.ringmaker.adapter;

import java.util.ArrayList;

import kr.co.pridera.ringmaker.model.RingModel;

public interface RingListView {
    void showRings(ArrayList<RingModel> list);
    void showLoading();
    void hideLoading();
}
