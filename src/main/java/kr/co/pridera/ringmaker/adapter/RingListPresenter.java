package kr.co.pridera.ringmaker.adapter;

import android.content.ContentResolver;

import g.o.c.f_2;

import java.util.ArrayList;

import k.e_2;

import kr.co.pridera.ringmaker.RingtoneSetter;
import kr.co.pridera.ringmaker.model.RingModel;
import kr.co.pridera.ringmaker.ringtone.PrefUtil;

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
        f_2.d(mView, "mView");
        f_2.d(contentResolver, "contentResolver");

        view = mView;
        resolver = contentResolver;
        selectedId = 3;
        repository = new RingtoneSetter(resolver);
        this.ringType = ringType;
        selectedId = PrefUtil.getInt2("song" + ringType, 0);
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

        saveSelectedId(selectedId);

        k.a.b(new k.a.d_2<ArrayList<RingModel>>() {

            @Override
            public final void a(e_2<? super ArrayList<RingModel>> subscriber) {
                f_2.d(subscriber, "subscriber");
                subscriber.e(repository.getRingList(keyword, category, selectedId, ringType));
                subscriber.d();
            }
        }).k(Schedulers.newThread()).f(k.g.b.a.a()).g(new k.b<ArrayList<RingModel>>() {

            @Override
            public void e(ArrayList<RingModel> arrModel) {
                f_2.d(arrModel, "arrModel");
                getView().showRings(arrModel);
                getView().hideLoading();
            }

            @Override
            public void c(Throwable e) {

                f_2.d(e, "e");

                getView().hideLoading();
            }

            @Override
            public void d() {

            }
        });
    }

    // refresh data
    public void refresh() {
        loadRings();
    }

    public final void saveSelectedId(int selectedId) {
        PrefUtil.putInt("song" + ringType, selectedId);

        this.selectedId = selectedId;
    }
}
