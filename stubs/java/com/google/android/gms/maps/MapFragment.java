// Stand-in for Google Play services maps (stubs/): a framework fragment whose map draws nothing;
// getMapAsync calls onMapReady once its view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final MapRequests requests = new MapRequests();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requests.viewCreated();
    }

    @Override
    public void onDestroyView() {
        requests.viewDestroyed();
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        requests.request(callback);
    }
}
