/*
 * Shows the user's attached keys in a grid, loaded from a signed server request, and keeps that
 * grid, the local key database and the saved preferences in step with key events on the event bus.
 * init reads the user id, token and current MAC from SPUtils and wires up the grid, and
 * BaseFragment's onViewCreated then calls loadDatas, which fetches the list only when a network is
 * available. A TOKEN_FAIL reply triggers getToken, which stores a new token and repeats the fetch.
 * Tapping a key opens AttachKeySetActivity with that key's fields, and deletion and rename events
 * update the grid in place.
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.AttachKeySetActivity;
import com.taltefen.app.adapters.AttachKeyAdapter;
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

public class AttachKeyFragment extends BaseFragment {

    Unbinder unbinder;
    @BindView(R.id.gv_keys)
    GridView gvKeys;
    private AttachKeyAdapter adapter;
    /**
     * Backing list shared by the adapter, the click listener and the event handler; a successful
     * fetch refills it and events edit it in place, so grid positions index straight into it.
     */
    private List<KeyListModel.DataBean> list = new ArrayList<>();
    private String user_id;
    private String token;
    private MySQLiteUtils sqLiteUtils;
    /**
     * MAC read from SP_MAC when init ran; renaming the key with this MAC also rewrites SP_MACNAME.
     */
    private String cur_mac;
    private DialogLoginWait dialogWait;
    /**
     * Holds only the most recent request; getMyKeyList and getToken each overwrite it, and
     * onDestroy unsubscribes whichever one is current.
     */
    private Subscription subscription;


    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onDestroy rather than one in onStop.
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
     * Delivered on the main thread, so the adapter can be touched directly. DEL_ATTACHKEY drops
     * entries whose MAC matches, deletes that MAC from the local database and posts DEL_KEY;
     * CHANGE_NAME finds entries by lock id, updates name and color in memory and in the database,
     * and for the current key also saves the name and posts CHANGE_KEY_NAME.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(KeyEvent event) {
        if (event != null) {
            if (event.getChangeType() == UrlHelper.KeyEventChangeType.DEL_ATTACHKEY) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        // Entry MACs must be non-null, since equals is called on the list item.
                        if (list.get(i).getMac().equals(event.getMac())) {
                            list.remove(i);
                            adapter.setDatas(list);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // The database delete and the DEL_KEY event run whenever the list is
                    // non-empty, whether or not a matching entry was found; with an empty list
                    // neither happens.
                    if (sqLiteUtils != null)
                        sqLiteUtils.deleteKeyFromDB(event.getMac());
                    KeyEvent keyEvent = new KeyEvent();
                    keyEvent.setChangeType(UrlHelper.KeyEventChangeType.DEL_KEY);
                    EventBusUtil.sendEvent(keyEvent);
                }
            } else if (event.getChangeType() == UrlHelper.KeyEventChangeType.CHANGE_NAME) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getLock_id().equals(event.getKeyId())) {
                            list.get(i).setLockName(event.getKeyName());
                            list.get(i).setLockColor(event.getKeyColor());
                            adapter.setDatas(list);
                            adapter.notifyDataSetChanged();
                            if (sqLiteUtils != null)
                                sqLiteUtils.updateKeyNameFromDB(list.get(i).getMac(), event.getKeyName(), event.getKeyColor());
                            // cur_mac is the value read in init, so a later change to SP_MAC is
                            // not seen here.
                            if (list.get(i).getMac().equals(cur_mac)) {
                                SPUtils.put(TaltefenConfigs.SP_MACNAME, event.getKeyName());
                                KeyEvent keyEvent = new KeyEvent();
                                keyEvent.setChangeType(UrlHelper.KeyEventChangeType.CHANGE_KEY_NAME);
                                EventBusUtil.sendEvent(keyEvent);
                            }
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
        // Used only by the event handler, to mirror deletions and renames into the local key
        // table.
        sqLiteUtils = new MySQLiteUtils(getActivity());
        // Each read falls back to an empty string when nothing is saved under that key.
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        cur_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");
        adapter = new AttachKeyAdapter(getActivity());
        gvKeys.setAdapter(adapter);
        gvKeys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on an empty list do nothing. The extras carry the tapped entry's lock id,
                // name, color, access id, permanent key and MAC under the names shown.
                if (list != null && list.size() > 0) {
                    Intent intent = new Intent(getActivity(), AttachKeySetActivity.class);
                    intent.putExtra("keyId", list.get(position).getLock_id());
                    intent.putExtra("keyName", list.get(position).getLockName());
                    intent.putExtra("keyColor", list.get(position).getLockColor());
                    intent.putExtra("access_id", list.get(position).getAccess_id());
                    intent.putExtra("forever_key", list.get(position).getLock_Key());
                    intent.putExtra("mac", list.get(position).getMac());
                    startActivity(intent);
                }
            }
        });
        // Must exist before loadDatas runs, since getMyKeyList shows it; BaseFragment guarantees
        // this by calling init first.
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

    /**
     * Shows the wait dialog, builds the parameters, signs them with getSign and requests the list
     * on an IO thread, handling the reply on the main thread. Both the signature and the user key
     * derive from the saved token, so a refreshed token changes both on the next call.
     */
    private void getMyKeyList() {
        dialogWait.show();
        Map<String, String> map = new HashMap<>();
        map.put("method", "getLockOpenv2");
        map.put("user_id", user_id);
        map.put("mac_no", getPhoneMac());
        map.put("Rtype", TaltefenConfigs.PER_LONG_SHORT);
        // Read from preferences on every call, so the retry after getToken sends the new token.
        map.put("token", getUserToken());
        subscription = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).getAccessKeyList(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialogWait.dismiss();
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // Dismissed before parsing, and also in onError, so every reply closes the
                        // dialog, including an empty or unreadable one.
                        dialogWait.dismiss();
                        if (!TextUtils.isEmpty(jsonStr)) {
                            // getGsonData returns null on any decrypt or parse failure; a null
                            // result matches no branch below, so the grid stays as it was.
                            KeyListModel keyModel = getGsonData(jsonStr, KeyListModel.class);
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                // The same list object is cleared and refilled, so every reference
                                // to it in this fragment sees the new contents.
                                list.clear();
                                list.addAll(keyModel.getData());
                                adapter.setDatas(list);
                                adapter.notifyDataSetChanged();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                // On success getToken calls getMyKeyList again; a second
                                // TOKEN_FAIL repeats the cycle.
                                getToken();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(getActivity(), keyModel.getInfo(), 0);
                            }
                        }
                    }
                });
    }

    /**
     * Requests a token using only the phone MAC and method name, signed with the current user key.
     * On SUCCESS with data it stores the token in the field and under SP_TOKEN, then reruns
     * getMyKeyList; other statuses show the server's info text.
     */
    public void getToken() {
        Map<String, String> map = new HashMap<>();
        map.put("mac_no", getPhoneMac());
        map.put("method", "getToken");
        // Overwrites subscription, so onDestroy now cancels this request rather than the list
        // request that triggered it.
        subscription = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).getToken(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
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
                        if (!TextUtils.isEmpty(jsonStr)) {
                            GetTokenModel tokenModel = getGsonData(jsonStr, GetTokenModel.class);
                            if (tokenModel != null && tokenModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                if (tokenModel.getData() != null) {
                                    token = tokenModel.getData().getToken();
                                    SPUtils.put(TaltefenConfigs.SP_TOKEN, token);
                                    getMyKeyList();
                                }
                            } else if (tokenModel != null) {
                                showToast(getActivity(), tokenModel.getInfo(), 0);
                            }
                        }
                    }
                });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Binding after the base class inflates the layout sets gvKeys before onViewCreated calls
        // init.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

}
