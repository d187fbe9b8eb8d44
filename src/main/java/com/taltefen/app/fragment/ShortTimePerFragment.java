/*
 * Lists the short-term permissions attached to one key in a ListView and opens
 * ChangePerTimeActivity for the tapped entry. The key comes from the "keyId" argument read in
 * init, and loadDatas fetches the list when the network is up. KeyEvents keep the list current:
 * ADD_PER_SHORT reloads it from the server, DEL_PER_SHORT removes an entry and CHANGE_PER_TIME
 * rewrites its start and end times, each matched by access id. A TOKEN_FAIL reply goes through the
 * base class's getToken(Runnable), whose callback runs getMyKeyList again.
 */
package com.taltefen.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.ChangePerTimeActivity;
import com.taltefen.app.adapters.KeyPermissionAdapter;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.entity.KeyPermissionModle;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShortTimePerFragment extends BaseFragment {
    Unbinder unbinder;
    @BindView(R.id.lv_keys)
    ListView lvKeys;

    private KeyPermissionAdapter adapter;

    /**
     * Shared with the adapter through setDatas and indexed by position in the click handler, so it
     * must stay in the adapter's row order.
     */
    private List<KeyPermissionModle.DataBean> list = new ArrayList<KeyPermissionModle.DataBean>();

    private String user_id;
    private String token;
    /**
     * Lock whose permissions are listed. The fragment must be created with arguments, because init
     * reads getArguments() without a null check.
     */
    private String keyId;
    /**
     * Holds only the latest request, including the one returned by getToken, so onDestroy cancels
     * whichever was started last.
     */
    private Subscription subscription;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(KeyEvent event) {
        if (event != null) {
            // The adapter null check skips the reload when the event arrives before init has
            // created the adapter.
            if (event.getChangeType() == UrlHelper.KeyEventChangeType.ADD_PER_SHORT) {
                if (isNetworkConnected(getActivity())) {
                    if (adapter != null)
                        getMyKeyList();
                } else {
                    showNoNetworkToast(getActivity());
                }
            } else if (event.getChangeType() == UrlHelper.KeyEventChangeType.DEL_PER_SHORT) {
                for (int i = 0; i < list.size(); i++)
                    if (event.getAccess_id().equals("" + list.get(i).getAccess_id())) {
                        list.remove(i);
                        adapter.setDatas(list);
                    }
            } else if (event.getChangeType() == UrlHelper.KeyEventChangeType.CHANGE_PER_TIME) {
                // The new start and end times are set on the matching entry in place and handed to
                // the adapter.
                for (int i = 0; i < list.size(); i++)
                    if (event.getAccess_id().equals("" + list.get(i).getAccess_id())) {
                        list.get(i).setStart_at(event.getStart_at());
                        list.get(i).setEnd_at(event.getEnd_at());
                        adapter.setDatas(list);
                    }

            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registers for KeyEvents; the matching unregister happens in onDestroy.
        EventBusUtil.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_list2;
    }

    @Override
    protected void init(View view) {
        super.init(view);
        // Read from the fragment arguments; getMyKeyList sends it as lock_id.
        keyId = getArguments().getString("keyId");
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        adapter = new KeyPermissionAdapter(getActivity());
        lvKeys.setAdapter(adapter);

        lvKeys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChangePerTimeActivity.class);
                intent.putExtra("keyName", list.get(position).getLockName());
                intent.putExtra("keyId", list.get(position).getLock_id());
                // access_id is sent as a string, the same form DEL_PER_SHORT and CHANGE_PER_TIME
                // events carry it back in.
                intent.putExtra("access_id", "" + list.get(position).getAccess_id());
                intent.putExtra("start_time", list.get(position).getStart_at());
                intent.putExtra("end_time", list.get(position).getEnd_at());
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    protected void loadDatas() {
        super.loadDatas();
        if (isNetworkConnected(getActivity())) {
            getMyKeyList();
        } else {
            showNoNetworkToast(getActivity());

        }
    }

    /**
     * Unlike the main key list, no wait dialog is shown during this request. Rtype is set to
     * PER_SHORT.
     */
    private void getMyKeyList() {
        Map<String, String> map = new HashMap<>();
        map.put("method", "getLockByMainLockv2");
        map.put("user_id", user_id);
        map.put("lock_id", keyId);
        map.put("Rtype", TaltefenConfigs.PER_SHORT);
        map.put("mac_no", getPhoneMac());
        map.put("token", getUserToken());

        ApiClient2 client = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class);
        // The request runs on the IO scheduler and its callbacks run on the main thread, so the
        // adapter can be updated directly.
        subscription = client.getAttachKeyList(getSign(map), getUserKey()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                        showToast(getActivity(), getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // An empty body is ignored and the current list is kept.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            KeyPermissionModle keyModel = getGsonData(jsonStr, KeyPermissionModle.class);
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                // The list is cleared and refilled rather than reassigned, keeping
                                // the instance the adapter and click handler share.
                                list.clear();
                                list.addAll(keyModel.getData());
                                adapter.setDatas(list);
                                adapter.notifyDataSetChanged();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                // The Runnable reruns the load after a new token is obtained, and
                                // the returned Subscription is stored so onDestroy can cancel the
                                // token request.
                                subscription = getToken(new Runnable() {
                                    @Override
                                    public void run() {
                                        getMyKeyList();
                                    }
                                });
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(getActivity(), keyModel.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The views are bound to the inflated rootView and released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
