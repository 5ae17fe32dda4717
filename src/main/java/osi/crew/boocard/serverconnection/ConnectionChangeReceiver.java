/*
 * Tracks whether any network is connected by receiving ConnectivityManager network callbacks, and
 * exposes the result through a static flag readable from anywhere. Each instance registers itself
 * while it is being constructed. The network set and the flag are static, so all instances share
 * them. The flag reads true until the first onAvailable arrives, and unRegisterNetworkCallback
 * stops this instance's updates.
 */
package osi.crew.boocard.serverconnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionChangeReceiver extends ConnectivityManager.NetworkCallback {

    private final Context context;
    private final ConnectivityManager mCManager;
    private final String TAG = "ConnectionChangeReceiver";
    /**
     * volatile makes writes from the callback thread visible to callers of isNetworkOff on other
     * threads.
     */
    private static volatile boolean isNetworkOff = true;
    // Every network is watched: the device is off only when none of them is left
    private static final Set<Network> networks = ConcurrentHashMap.newKeySet();
    /**
     * Guards both directions, because the platform rejects registering the same callback object
     * twice and unregistering one that is not registered.
     */
    private boolean hasNetworkRegistered = false;

    public ConnectionChangeReceiver(Context context){
        this.context = context;
        mCManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        registerNetworkCallback();
    }

    public ConnectionChangeReceiver(Context context, String email, String password){
        this.context = context;
        mCManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        registerNetworkCallback();

    }

    @Override
    public void onLost(Network network) {
        // The flag is recomputed from the set, so losing one of two connected networks leaves it
        // false.
        networks.remove(network);
        isNetworkOff = networks.isEmpty();
    }

    @Override
    public void onAvailable(Network network) {
        networks.add(network);
        isNetworkOff = false;
    }

    public static boolean isNetworkOff() {
        return isNetworkOff;
    }

    public void unRegisterNetworkCallback(){
        if(hasNetworkRegistered){
            hasNetworkRegistered = false;
            mCManager.unregisterNetworkCallback(this);
        }
    }
    public void registerNetworkCallback(){
        if(!hasNetworkRegistered){
            // No transport or capability is added, so the request is not limited to one transport
            // type.
            NetworkRequest request = new NetworkRequest.Builder().build();
            mCManager.registerNetworkCallback(request, this);
            hasNetworkRegistered = true;
        }
    }


}
