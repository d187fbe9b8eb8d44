/*
 * Shows the user's main keys in a grid loaded from the server, opens a settings screen for a
 * tapped key, and keeps the grid, the local SQLite copy and shared preferences in step with
 * KeyEvents from the event bus. init reads the stored MAC, user id and token and attaches the
 * adapter; loadDatas then calls getMyKeyList when the network is up. A successful reply replaces
 * the contents of list, which the adapter, the click handler and the event handler all share. A
 * TOKEN_FAIL reply calls getToken, which saves a new token and calls getMyKeyList again. The event
 * bus is registered in onStart and unregistered in onDestroy, where the last started request is
 * also cancelled.
 */
package com.taltefen.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.MainKeySetActivity;
import com.taltefen.app.adapters.MainKeyAdapter;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.GetTokenModel;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogLoginWait;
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

public class MainKeyFragment extends BaseFragment {
    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView, so gvKeys must only
     * be used between those two calls.
     */
    Unbinder unbinder;
    @BindView(R.id.gv_keys)
    GridView gvKeys;

    private MainKeyAdapter adapter;

    /**
     * Single backing list for the grid: the same instance is handed to the adapter through
     * setDatas, indexed by grid position in the click handler and edited in place by onEventMain.
     */
    private List<KeyListModel.DataBean> list = new ArrayList<KeyListModel.DataBean>();

    private String user_id;
    private String token;
    /**
     * MAC of the currently selected key, read once in init; CHANGE_NAME compares against it to
     * decide whether the stored SP_MACNAME must also change.
     */
    private String cur_mac;

    private DialogLoginWait dialogWait;

    private MySQLiteUtils sqLiteUtils;

    /**
     * Holds only the latest request, because getMyKeyList and getToken both overwrite it;
     * onDestroy therefore cancels whichever was started last.
     */
    private Subscription subscription;

    @Override
    public void onStart() {
        super.onStart();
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



    /**
     * Runs on the main thread so it can touch the adapter; change types other than the three
     * handled here are ignored. DEL_MAINKEY and CHANGE_DIRECTION find the item by MAC, while
     * CHANGE_NAME finds it by lock id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(KeyEvent event) {
        if (event != null) {
            if (event.getChangeType() == UrlHelper.KeyEventChangeType.DEL_MAINKEY) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++)
                        if (list.get(i).getMac().equals(event.getMac())) {
                            list.remove(i);
                            adapter.setDatas(list);
                            adapter.notifyDataSetChanged();
                        }
                    // The database row is deleted by MAC even if no list item matched.
                    if(sqLiteUtils!=null)
                        sqLiteUtils.deleteKeyFromDB(event.getMac());
                    LogUtil.e("bm","DEL_MAINKEY---sqLiteUtils.queryKeyList().size()=="+sqLiteUtils.queryKeyList().size());
                    // Re-posted as DEL_KEY, a change type this handler has no branch for, so it
                    // does not process its own event again.
                    KeyEvent keyEvent = new KeyEvent();
                    keyEvent.setChangeType(UrlHelper.KeyEventChangeType.DEL_KEY);
                    EventBusUtil.sendEvent(keyEvent);
                }

            } else if (event.getChangeType() == UrlHelper.KeyEventChangeType.CHANGE_NAME) {
                if (list != null && list.size() > 0) {
                    // Name and colour are updated in memory, pushed to the adapter, then written
                    // to the database keyed by the item's MAC.
                    for (int i = 0; i < list.size(); i++) if (list.get(i).getLock_id().equals(event.getKeyId())) {
                        list.get(i).setLockName(event.getKeyName());
                        list.get(i).setLockColor(event.getKeyColor());
                        adapter.setDatas(list);
                        adapter.notifyDataSetChanged();
                        if(sqLiteUtils!=null)
                            sqLiteUtils.updateKeyNameFromDB(list.get(i).getMac(), event.getKeyName(),event.getKeyColor());

                        // Only when the renamed key is the selected one is the stored name
                        // replaced and CHANGE_KEY_NAME posted for other listeners.
                        if (list.get(i).getMac().equals(cur_mac)) {
                            SPUtils.put(TaltefenConfigs.SP_MACNAME, event.getKeyName());
                            KeyEvent keyEvent = new KeyEvent();
                            keyEvent.setChangeType(UrlHelper.KeyEventChangeType.CHANGE_KEY_NAME);
                            EventBusUtil.sendEvent(keyEvent);
                        }
                    }
                }

            } else if (event.getChangeType() == UrlHelper.KeyEventChangeType.CHANGE_DIRECTION ) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getMac().equals(event.getMac())) {
                            // The grid is not re-bound here; the new direction is kept in the list
                            // item and the database, and is passed on the next tap as the
                            // "direction" extra.
                            list.get(i).setDirection(event.getDirection());
                            if(sqLiteUtils!=null)
                                sqLiteUtils.updateKeyDirectcionFromDB(list.get(i).getMac(), event.getDirection());
                        }
                    }
                }
            }
        }
    }


    @Override
    protected int getContentView() {
        return R.layout.fragment_list;
    }


    @Override
    protected void init(View view) {
        super.init(view);
        sqLiteUtils=new MySQLiteUtils(getActivity());
        // Each preference falls back to an empty string when nothing has been stored yet.
        cur_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        adapter = new MainKeyAdapter(getActivity());
        gvKeys.setAdapter(adapter);

        gvKeys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes list directly, which holds because the adapter was
                // given this same list.
                if (list != null && list.size() > 0) {
                    Intent intent = new Intent(getActivity(), MainKeySetActivity.class);
                    intent.putExtra("mac", list.get(i).getMac());
                    intent.putExtra("keyId", list.get(i).getLock_id());
                    intent.putExtra("keyName", list.get(i).getLockName());
                    intent.putExtra("keyColor", list.get(i).getLockColor());
                    intent.putExtra("forever_key", list.get(i).getLock_Key());
                    intent.putExtra("direction", list.get(i).getDirection());
                    startActivity(intent);
                }
            }
        });
        dialogWait = new DialogLoginWait(getActivity());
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


    private void getMyKeyList() {
        // The wait dialog is shown before the request and dismissed in both onNext and onError.
        dialogWait.show();
        // The parameters are passed through getSign before sending; Rtype is set to PER_MAIN for
        // this list.
        Map<String, String> map = new HashMap<>();
        map.put("method", "getLockOpenv2");
        map.put("user_id", user_id);
        map.put("mac_no", getPhoneMac());
        map.put("Rtype", TaltefenConfigs.PER_MAIN);
        // The token sent comes from getUserToken(), not from the token field.
        map.put("token", getUserToken());

        ApiClient2 client = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class);
        // The request runs on the IO scheduler and its callbacks run on the main thread, so the
        // dialog and adapter can be changed directly.
        subscription = client.getAccessKeyList(getSign(map), getUserKey()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                        dialogWait.dismiss();
                        showToast(getActivity(), getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        dialogWait.dismiss();
                        // An empty body only dismisses the dialog and leaves the current list
                        // unchanged.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            KeyListModel keyModel = getGsonData(jsonStr, KeyListModel.class);
                            if (keyModel != null && keyModel.getStatus() ==TaltefenConfigs.SUCCESS) {
                                // The list is cleared and refilled rather than reassigned, so the
                                // adapter and the click handler keep the same instance.
                                list.clear();
                                list.addAll(keyModel.getData());
                                adapter.setDatas(list);
                                adapter.notifyDataSetChanged();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                // getToken calls getMyKeyList again after a successful refresh, so
                                // this retries the load once a new token arrives.
                                getToken();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(getActivity(), keyModel.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
    }

    /**
     * Requests a new token for this phone's MAC. On success it stores the token in the field and
     * in SP_TOKEN, then reloads the key list. A failure status shows the server's info text, and a
     * network error is only logged.
     */
    public void getToken() {
        Map<String, String> map = new HashMap<>();
        map.put("mac_no", getPhoneMac());
        map.put("method", "getToken");

        ApiClient2 client = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class);
        subscription = client.getToken(getSign(map), getUserKey()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "联网请求onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "联网请求onError" + e.getMessage());
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        GetTokenModel tokenModel = getGsonData(jsonStr, GetTokenModel.class);
                        if (tokenModel != null && tokenModel.getStatus() == TaltefenConfigs.SUCCESS) {
                            // When the data is null, nothing is stored and the list is not
                            // reloaded.
                            if (tokenModel.getData() != null) {
                                token = tokenModel.getData().getToken();
                                SPUtils.put(TaltefenConfigs.SP_TOKEN, token);
                                getMyKeyList();
                            }
                        } else if (tokenModel != null) {
                            showToast(getActivity(), tokenModel.getInfo(), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The views are bound after the base class has inflated rootView, because @BindView fields
        // are looked up inside it.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
