/*
 * Loads a list of ring models for one ring type on a new worker thread and hands it to the view on
 * the Android main thread, with a loading indicator shown around the work. The selected id is kept
 * in shared preferences under a key per ring type. It is read in the constructor and written back
 * at the start of each load.
 */
package kr.co.pridera.ringmaker.adapter;

import android.content.ContentResolver;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import rx.Subscriber;

import kr.co.pridera.ringmaker.RingtoneSetter;
import kr.co.pridera.ringmaker.model.RingModel;
import kr.co.pridera.ringmaker.ringtone.PrefUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class RingListPresenter {
    private RingListView view;
    private ContentResolver resolver;
    private RingtoneSetter repository;
    private int selectedId;

    private String keyword;

    private int ringType;

    private String category;

    public RingListPresenter(RingListView mView, ContentResolver contentResolver, int ringType) {
        Intrinsics.checkNotNullParameter(mView, "mView");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");

        view = mView;
        resolver = contentResolver;
        selectedId = 3;
        repository = new RingtoneSetter(resolver);
        this.ringType = ringType;
        // Replaces the earlier value with the stored one; for ringType 2 this reads key "song2",
        // and 0 is used when nothing is stored.
        selectedId = PrefUtil.getInt("song" + ringType, 0);
    }

    public final int getRingType() {
        return ringType;
    }

    public final String getCategory() {
        return category;
    }

    public final String getKeyword() {
        return keyword;
    }

    public final int getSelectedId() {
        return selectedId;
    }

    public final RingListView getView() {
        return view;
    }

    public final RingtoneSetter getRepository() {
        return repository;
    }

    public final int getSelected() {
        return selectedId;
    }

    //로딩에 대한 처리를 담당
    public void loadRings() {
        view.showLoading();

        // Stores the current id before the query, so the preference matches the list being
        // requested.
        saveSelectedId(selectedId);

        rx.Observable.create(new rx.Observable.OnSubscribe<ArrayList<RingModel>>() {

            @Override
            public final void call(Subscriber<? super ArrayList<RingModel>> subscriber) {
                Intrinsics.checkNotNullParameter(subscriber, "subscriber");
                // Runs on the thread chosen by subscribeOn, so the repository query stays off the
                // main thread.
                subscriber.onNext(repository.getRingList(keyword, category, selectedId, ringType));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new rx.Observer<ArrayList<RingModel>>() {

            @Override
            public void onNext(ArrayList<RingModel> arrModel) {
                Intrinsics.checkNotNullParameter(arrModel, "arrModel");
                getView().showRings(arrModel);
                getView().hideLoading();
            }

            @Override
            public void onError(Throwable e) {

                Intrinsics.checkNotNullParameter(e, "e");

                // On failure the loading indicator is cleared, but the view gets no list and no
                // error message.
                getView().hideLoading();
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    // refresh data
    public void refresh() {
        // Reloads with the current keyword, category and selected id unchanged.
        loadRings();
    }

    public final void saveSelectedId(int selectedId) {
        // Writes under the same per-type key the constructor reads, then updates the field used by
        // the next load.
        PrefUtil.putInt("song" + ringType, selectedId);

        this.selectedId = selectedId;
    }
}
