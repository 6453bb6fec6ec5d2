/*
 * Filters the shared video list by title as the user types and shows the matches in a list.
 * startSearch runs on each text change and each update of settings.allVideos. It cancels any
 * running SearchTask and starts a new one over a copy of the videos. The task posts its results
 * into the view model's videos LiveData, whose observer feeds the adapter and the warning view.
 * The query survives recreation through saved state, and onCreateView depends on the context and
 * adapter made in onCreate, which runs before it.
 */
package app.player.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.video.store.AppSettings;
import app.adapter.VideoAdapter;
import app.model.VideoItem;
import app.util.PermissionHelper;
import app.util.VideoUtils;
import app.viewmodel.VideoListViewModel2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

    public RecyclerView recyclerView;
    public VideoAdapter adapter;
    public TextView warningView;

    public AppSettings settings = AppSettings.getInstance();
    public Context context;
    public VideoListViewModel2 viewModel;
    /**
     * Holds the newest task; a cancelled AsyncTask does not get onPostExecute, so only the latest
     * search delivers results.
     */
    public SearchTask searchTask;
    /**
     * Current filter text; onQueryTextChange compares against it so repeated identical text starts
     * no new search.
     */
    public String query = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(com.lorleto.motionplayer.R.layout.fragment_search, container, false);

        final Toolbar toolbar = rootView.findViewById(com.lorleto.motionplayer.R.id.toolbar);
        toolbar.setNavigationIcon(com.lorleto.motionplayer.R.drawable.icon_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).onBackPressed();
            }
        });
        toolbar.inflateMenu(com.lorleto.motionplayer.R.menu.menu_fragment_search);


        final SearchView searchView = (SearchView) toolbar.getMenu()
                .findItem(com.lorleto.motionplayer.R.id.search).getActionView();


        // Set search text input view as we typed text for filtering videos
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); // No full-screen editor in landscape mode
        searchView.setQueryHint(getString(com.lorleto.motionplayer.R.string.search));
        searchView.setIconified(false); // Query is displayed all the time
        searchView.setIconifiedByDefault(false); // All the search bar to stay
        // The restored query is put back with submit false, so no submit callback fires.
        searchView.setQuery(query, false); // Restore previous query
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Only changed text starts a search, and such a search scrolls to the top because
                // the result set is new.
                if (!SearchFragment.this.query.equals(query)) {
                    SearchFragment.this.query = query;
                    startSearch(settings.allVideos.getValue(), SearchFragment.this.query, true);
                }

                return false;
            }
        });
        // Remove underline from search view
        searchView.setBackground(null);

        recyclerView = rootView.findViewById(com.lorleto.motionplayer.R.id.fragment_search_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null); // Disable blinking effect when updating items
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter already exists because onCreate runs before onCreateView.
        recyclerView.setAdapter(adapter);

        warningView = rootView.findViewById(com.lorleto.motionplayer.R.id.text_view_warning);


        // LiveData delivers its current value when observation starts, so this also runs the first
        // search; library updates keep the current query and do not scroll, so the user keeps
        // their place.
        settings.allVideos.observe(getViewLifecycleOwner(), new Observer<List<VideoItem>>() {
            @Override
            public void onChanged(List<VideoItem> videoItems) {
                startSearch(videoItems, query, false);
            }
        });

        // Scoped to this fragment, so the filtered list lasts across configuration changes
        // together with it.
        viewModel = new ViewModelProvider(this).get(VideoListViewModel2.class);
        viewModel.videos.observe(getViewLifecycleOwner(), new Observer<List<VideoItem>>() {
            @Override
            public void onChanged(List<VideoItem> videoItems) {
                // Each result list replaces the adapter data, and its size decides whether the
                // empty-list warning shows.
                adapter.setVideos(videoItems);

                VideoUtils.updateEmptyView(context, videoItems.size(), warningView,
                        getString(com.lorleto.motionplayer.R.string.no_videos_to_show));
            }
        });


        // Determine if to show no permission view
        VideoUtils.updatePermissionView(context, warningView);

        // If permission is granted and videos aren't loaded yet, load them
        if (PermissionHelper.hasStoragePermission() && !settings.queueLoaded) {
            // Load videos
            settings.loadQueue();
        }

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();

        // Restores the text typed before recreation; onCreateView writes it back into the search
        // view.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("KEY_QUERY");
        }

        // Initialize VideoAdapter
        adapter = new VideoAdapter(com.lorleto.motionplayer.R.id.fragment_search, context, null);
        // Stable ids let RecyclerView match item views across setVideos updates.
        adapter.setHasStableIds(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the query is saved, because the allVideos observer rebuilds the results after
        // recreation.
        outState.putString("KEY_QUERY", query);
    }

    public void startSearch(List<VideoItem> videos, String query, boolean scrollToTop) {
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        // A fresh task is built each time because an AsyncTask can run only once.
        searchTask = new SearchTask(this, videos, query, scrollToTop);
        searchTask.execute();
    }

    /**
     * Handles searching for videos in background
     */
    public static class SearchTask extends AsyncTask<Void, Void, Void> {

        public List<VideoItem> sourceVideos;
        public List<VideoItem> results = new ArrayList<>();
        /**
         * A weak reference, so a running task does not keep a destroyed fragment alive.
         */
        public WeakReference<SearchFragment> fragmentRef;
        public String query;
        public boolean scrollToTop;

        public SearchTask(final SearchFragment fragment, final List<VideoItem> videos, final String query, final boolean scrollToTop) {
            fragmentRef = new WeakReference<>(fragment);
            // Copying lets the background loop iterate a list that main-thread updates cannot
            // change underneath it.
            sourceVideos = new ArrayList<>(videos);
            this.query = query;
            this.scrollToTop = scrollToTop;
        }

        @Override
        public Void doInBackground(Void... params) {
            // A blank query such as "   " keeps every video in source order.
            if (query.trim().isEmpty()) {
                results.addAll(sourceVideos);
            } else {
                // Case-insensitive substring match, for example query "Cat" matches the title "my
                // cat video".
                String queryLowercase = query.toLowerCase();

                for (VideoItem video : sourceVideos) {
                    if (video.title.toLowerCase().contains(queryLowercase)) {
                        results.add(video);
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Null once the fragment has been collected, in which case the results are dropped.
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // onPostExecute runs on the main thread, so setValue can be used here.
                fragment.viewModel.videos.setValue(results);

                // Scroll to top of list
                if (scrollToTop) {
                    // Stopping the current fling first keeps it from carrying the list away from
                    // position 0.
                    fragment.recyclerView.stopScroll();
                    fragment.recyclerView.scrollToPosition(0);
                }
            }
        }
    }
}
