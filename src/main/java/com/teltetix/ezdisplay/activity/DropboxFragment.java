/*
 * Lists the user's Dropbox files in a pull-to-refresh list, with one section per normalized MIME
 * type, and opens a tapped file in a document, photo or media-streaming fragment aimed at the
 * projector passed in the arguments. onCreate builds the session and API object from the manifest
 * key pair and any stored access keys. onCreateView wires up the list and sets the initial
 * logged-in state, and onResume finishes a pending authentication and saves the resulting keys. A
 * refresh empties every section and runs a RefreshTask; files reported through addFoundFile go
 * into section adapters that are created on demand and kept in sectionAdapters.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.ezdisplay.R;
import com.teltetix.ezdisplay.adapter.DropboxListAdapter;
import com.teltetix.ezdisplay.util.DropboxFileListener;
import com.teltetix.ezdisplay.util.MimeTypeMatcher;
import com.teltetix.falcon.Falcon;
import com.teltetix.util.ActivityUtils;
import com.teltetix.util.Logger;
import com.teltetix.widget.SectionListAdapter;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DropboxFragment extends Fragment implements AdapterView.OnItemClickListener, DropboxFileListener {

    /**
     * Reverse lookup in sectionAdapters that compares by identity and scans every section; returns
     * null for an adapter that was never registered, or one dropped when startRefresh cleared the
     * map.
     */
    private String findTypeForAdapter(HeaderViewListAdapter headerviewlistadapter)
    {
        for(Map.Entry entry : (Set<Map.Entry>)sectionAdapters.entrySet())
        {
            if(headerviewlistadapter == entry.getValue())
                return (String)entry.getKey();
        }
        return null;
    }

    private void showToast(String s1)
    {
        Toast.makeText(getActivity(), s1, 1).show();
    }

    /**
     * Writes the token pair into the "prefs" file, where loadStoredKeys finds it on the next
     * launch so createDropboxSession can rebuild an authenticated session; commit writes
     * synchronously.
     */
    private void saveAccessKeys(String s1, String s2)
    {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefs", 0).edit();
        editor.putString("ACCESS_KEY", s1);
        editor.putString("ACCESS_SECRET", s2);
        editor.commit();
    }

    /**
     * Switches between the welcome view and the list; logging in also starts a refresh, which is a
     * no-op if one is running, and logging out stops it. invalidateOptionsMenu makes
     * onCreateOptionsMenu run again, so the logout menu shows only while logged in. Uses
     * welcomeView and listView, so it can run only after onCreateView.
     */
    private void setLoggedIn(boolean flag)
    {
        loggedIn = flag;
        if(flag)
        {
            welcomeView.setVisibility(8);
            listView.setVisibility(0);
            startRefresh();
        } else
        {
            welcomeView.setVisibility(0);
            listView.setVisibility(8);
            stopRefresh();
        }
        getActivity().invalidateOptionsMenu();
    }

    private int getProjectorPort()
    {
        return projectorInfo.getPort();
    }

    /**
     * Returns a section's inner adapter and creates the section on first use. Example: the first
     * .docx entry normalizes to "application/msword", which is not yet in the map, so a
     * non-selectable header carrying the Word title is inflated, wrapped with a new adapter,
     * stored under that key and appended to listAdapter. A later .doc file lands in the same
     * section. Sections appear in the order their first file arrives.
     */
    private DropboxListAdapter getAdapterForType(String s1)
    {
        String s2 = normalizeMimeType(s1);
        if(sectionAdapters.containsKey(s2))
            return (DropboxListAdapter)((HeaderViewListAdapter)sectionAdapters.get(s2)).getWrappedAdapter();
        ArrayList arraylist = new ArrayList();
        // FixedViewInfo is an inner class of ListView, so creating it needs the listView instance.
        ListView.FixedViewInfo fixedviewinfo = listView.new FixedViewInfo();
        fixedviewinfo.isSelectable = false;
        fixedviewinfo.view = LayoutInflater.from(getActivity()).inflate(R.layout.section_header_view, null);
        ((TextView)fixedviewinfo.view.findViewById(R.id.textView)).setText(getTitleForType(s2));
        arraylist.add(fixedviewinfo);
        DropboxListAdapter dropboxlistadapter = new DropboxListAdapter(dropboxApi, getActivity(), R.layout.dropbox_list_item, R.id.text1);
        dropboxlistadapter.setNotifyOnChange(true);
        HeaderViewListAdapter headerviewlistadapter = new HeaderViewListAdapter(arraylist, null, dropboxlistadapter);
        sectionAdapters.put(s2, headerviewlistadapter);
        listAdapter.addSection(headerviewlistadapter);
        listAdapter.setSectionListener(new SectionListener(this));
        return dropboxlistadapter;
    }

    private String getProjectorHost()
    {
        return projectorInfo.getAddress().getHostAddress();
    }

    // Maps Office Open XML types onto their legacy Office type so both share one section.
    private String normalizeMimeType(String s1)
    {
        if("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(s1))
            s1 = "application/msword";
        else
        if("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(s1))
            s1 = "application/vnd.ms-excel";
        else
        if("application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(s1))
            s1 = "application/vnd.ms-powerpoint";
        return s1;
    }

    private String getProjectorVersion()
    {
        return projectorInfo.getVersion();
    }

    /**
     * Accepts both the legacy and the Office Open XML forms, plus the bare "image" and "video"
     * keys. Any other type trips the assertion when assertions are enabled and otherwise yields
     * null.
     */
    final String getTitleForType(String s1)
    {
        String s2;
        if(s1.equals("image"))
            s2 = getString(R.string.title_image_type);
        else
        if(s1.equals("video"))
            s2 = getString(R.string.title_video_type);
        else
        if(s1.equals("application/pdf"))
            s2 = getString(R.string.title_pdf_type);
        else
        if(s1.equals("application/msword") || s1.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
            s2 = getString(R.string.title_word_type);
        else
        if(s1.equals("application/vnd.ms-excel") || s1.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
            s2 = getString(R.string.title_excel_type);
        else
        if(s1.equals("application/vnd.ms-powerpoint") || s1.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
        {
            s2 = getString(R.string.title_powerpoint_type);
        } else
        {
            assert false : "find no title for type:" + s1;
            s2 = null;
        }
        return s2;
    }

    /**
     * Does nothing when no task is active. Otherwise it cancels without interrupting, then blocks
     * the calling thread in wait() on the task's monitor until that monitor is notified. An
     * interruption is only printed, and cleanup still runs. Clearing the field afterwards lets
     * startRefresh launch a new task.
     */
    private void stopRefresh()
    {
        if(refreshTask == null)
            return;
        synchronized(refreshTask)
        {
            Logger.debug("DropboxFragment", "stopRefresh");
            RefreshTask refreshtask = refreshTask;
            refreshtask.cancel(false);
            try
            {
                refreshtask.wait();
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
            refreshtask.cleanUp();
            refreshTask = null;
            Logger.debug("DropboxFragment", "stopRefresh end");
        }
    }

    private void checkDropboxConfig()
    {
        if(getAppKey().startsWith("CHANGE") || getAppSecret().startsWith("CHANGE"))
        {
            showToast("You must apply for an app key and secret from developers.dropbox.com, and add them to the DBRoulette ap before trying it.");
            ActivityUtils.abort(getActivity());
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        String s1 = (new StringBuilder()).append("db-").append(getAppKey()).toString();
        intent.setData(Uri.parse((new StringBuilder()).append(s1).append("://1/test").toString()));
        if(getActivity().getPackageManager().queryIntentActivities(intent, 0).size() == 0)
        {
            showToast((new StringBuilder()).append("URL scheme in your app's manifest is not set up correctly. You should have a com.dropbox.client2.android.AuthActivity with the scheme: ").append(s1).toString());
            ActivityUtils.abort(getActivity());
        }
    }

    /**
     * Uses the manifest key pair and accessType; when loadStoredKeys returns a pair, it is passed
     * as a third constructor argument, otherwise the two-argument form is used.
     */
    private com.dropbox.client2.android.a_2 createDropboxSession()
    {
        com.dropbox.client2.b.h appkeypair = new com.dropbox.client2.b.h(getAppKey(), getAppSecret());
        String as[] = loadStoredKeys();
        com.dropbox.client2.android.a_2 androidauthsession;
        if(as != null)
        {
            com.dropbox.client2.b.g accesstokenpair = new com.dropbox.client2.b.g(as[0], as[1]);
            androidauthsession = new com.dropbox.client2.android.a_2(appkeypair, accessType, accesstokenpair);
        } else
        {
            androidauthsession = new com.dropbox.client2.android.a_2(appkeypair, accessType);
        }
        return androidauthsession;
    }

    /**
     * Returns null unless both values are present, so a half-written pair counts as no pair.
     */
    private String[] loadStoredKeys()
    {
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("prefs", 0);
        String s1 = sharedpreferences.getString("ACCESS_KEY", null);
        String s2 = sharedpreferences.getString("ACCESS_SECRET", null);
        if(s1 == null || s2 == null)
            return null;
        else
            return (new String[] {
                s1, s2
            });
    }

    /**
     * clear() empties the whole "prefs" file, so anything else stored there is removed along with
     * the two token entries.
     */
    private void clearStoredKeys()
    {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefs", 0).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Stops the refresh before calling h() on the session, then wipes the stored keys so the next
     * createDropboxSession starts unauthenticated, and only then switches the UI to the welcome
     * view.
     */
    private void logout()
    {
        stopRefresh();
        ((com.dropbox.client2.android.a_2)dropboxApi.a()).h();
        clearStoredKeys();
        setLoggedIn(false);
    }

    final void startAuthentication()
    {
        ((com.dropbox.client2.android.a_2)dropboxApi.a()).a(getActivity());
    }

    /**
     * The null check allows at most one task at a time. Every section is removed from listAdapter
     * before the map is cleared, so the list and the map stay in step, and the refresh rebuilds
     * sections from nothing through getAdapterForType.
     */
    final void startRefresh()
    {
        if(refreshTask != null)
            return;
        for(HeaderViewListAdapter headerviewlistadapter : (Collection<HeaderViewListAdapter>)sectionAdapters.values())
            listAdapter.removeSection(headerviewlistadapter);

        sectionAdapters.clear();
        refreshTask = new RefreshTask(this);
        refreshTask.execute(new Void[0]);
    }

    /**
     * Reads "dropbox_app_key" from the host activity's manifest meta-data; returns null when there
     * is no meta-data or the lookup fails. getAppSecret does the same for "dropbox_app_secret".
     */
    private String getAppKey()
    {
        String s1;
        try
        {
            ActivityInfo activityinfo = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), 129);
            if(activityinfo.metaData != null)
                return activityinfo.metaData.getString("dropbox_app_key");
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
            namenotfoundexception.printStackTrace();
            return null;
        }
        s1 = null;
        return s1;
    }

    private String getAppSecret()
    {
        String s1;
        try
        {
            ActivityInfo activityinfo = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), 129);
            if(activityinfo.metaData != null)
                return activityinfo.metaData.getString("dropbox_app_secret");
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
            namenotfoundexception.printStackTrace();
            return null;
        }
        s1 = null;
        return s1;
    }

    /**
     * Same condition as onStart: needs projector info and a "wantsStandByImage" argument that is
     * not false (it defaults to true).
     */
    @Override
    public void showStandByImage(Fragment fragment)
    {
        if(projectorInfo != null && getArguments().getBoolean("wantsStandByImage", true))
            StandbyImageHelper.show(getResources(), R.raw.start_dropbox, getProjectorVersion(), getProjectorHost(), getProjectorPort());
    }

    /**
     * s1 picks the section. The isAdded check drops entries that arrive after the fragment is
     * detached, because getAdapterForType needs getActivity().
     */
    public void addFoundFile(com.dropbox.client2.f dropboxentry, String s1)
    {
        Logger.debug("DropboxFragment", (new StringBuilder()).append("fileFound:").append(dropboxentry.a()).append(":").append(dropboxentry.i).toString());
        if(isAdded())
            getAdapterForType(s1).add(dropboxentry);
    }

    /**
     * Stacks the viewer over dropbox_root with the projector's version, host, port and the file's
     * URI; the back-stack entry lets Back return to the list.
     */
    protected void openDocument(File file)
    {
        DocViewerFragment docviewerfragment = new DocViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.teltetix.remote.WifiDisplayFragment.server_version", getProjectorVersion());
        bundle.putString("com.teltetix.remote.WifiDisplayFragment.server_address", getProjectorHost());
        bundle.putInt("com.teltetix.remote.WifiDisplayFragment.server_port_number", getProjectorPort());
        bundle.putParcelable("content_uri", Uri.fromFile(file));
        bundle.putInt("starting_image_res_id", R.raw.start_dropbox);
        docviewerfragment.setArguments(bundle);
        FragmentTransaction fragmenttransaction = getFragmentManager().beginTransaction();
        fragmenttransaction.add(R.id.dropbox_root, docviewerfragment);
        fragmenttransaction.addToBackStack(null);
        fragmenttransaction.commit();
    }

    /**
     * Uses the MediaStreamingFragment key prefix, and the source and its length go straight to the
     * fragment rather than into the bundle.
     */
    protected void streamMedia(String s1, long l1)
    {
        MediaStreamingFragment mediastreamingfragment = new MediaStreamingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.teltetix.remote.MediaStreamingFragment.server_version", getProjectorVersion());
        bundle.putString("com.teltetix.remote.MediaStreamingFragment.server_address", getProjectorHost());
        bundle.putInt("com.teltetix.remote.MediaStreamingFragment.server_port_number", getProjectorPort());
        bundle.putBoolean("show_open_file_menu_item", false);
        bundle.putInt("starting_image_res_id", R.raw.start_dropbox);
        mediastreamingfragment.setArguments(bundle);
        mediastreamingfragment.setMediaSource(s1, l1);
        FragmentTransaction fragmenttransaction = getFragmentManager().beginTransaction();
        fragmenttransaction.add(R.id.dropbox_root, mediastreamingfragment);
        fragmenttransaction.addToBackStack(null);
        fragmenttransaction.commit();
    }

    /**
     * Unlike openDocument, this registers the fragment as the viewer's listener and passes no
     * starting image.
     */
    protected void openPhoto(File file)
    {
        PhotoViewerFragment photoviewerfragment = new PhotoViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.teltetix.remote.WifiDisplayFragment.server_version", getProjectorVersion());
        bundle.putString("com.teltetix.remote.WifiDisplayFragment.server_address", getProjectorHost());
        bundle.putInt("com.teltetix.remote.WifiDisplayFragment.server_port_number", getProjectorPort());
        bundle.putParcelable("content_uri", Uri.fromFile(file));
        bundle.putBoolean("show_open_file_menu_item", false);
        photoviewerfragment.setListener(this);
        photoviewerfragment.setArguments(bundle);
        FragmentTransaction fragmenttransaction = getFragmentManager().beginTransaction();
        fragmenttransaction.add(R.id.dropbox_root, photoviewerfragment);
        fragmenttransaction.addToBackStack(null);
        fragmenttransaction.commit();
    }

    /**
     * The API object must exist before checkDropboxConfig, because onCreateView and onResume read
     * the session through dropboxApi.a(); an abort therefore happens after the session is built.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        projectorInfo = (Falcon.ProjectorInfo)getArguments().getParcelable("projector_info");
        setHasOptionsMenu(true);
        com.dropbox.client2.android.a_2 androidauthsession = createDropboxSession();
        dropboxApi = new com.dropbox.client2.a_2(androidauthsession);
        checkDropboxConfig();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater)
    {
        if(loggedIn)
            menuinflater.inflate(R.menu.dropbox, menu);
    }

    /**
     * The session's g() result picks the initial screen, and setLoggedIn(true) starts the first
     * refresh. The layout listener added here is removed in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = layoutinflater.inflate(R.layout.dropbox, viewgroup, false);
        welcomeView = view.findViewById(R.id.welcomeView);
        listView = (PullToRefreshListView)view.findViewById(R.id.listView);
        listAdapter = new SectionListAdapter();
        listView.setAdapter(listAdapter);
        view.findViewById(R.id.button_login).setOnClickListener(new LoginClickListener(this));
        listView.setOnRefreshListener(new RefreshListener(this));
        listView.setOnItemClickListener(this);
        setLoggedIn(((com.dropbox.client2.android.a_2)dropboxApi.a()).g());
        listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return view;
    }

    /**
     * The refresh is stopped here rather than in onDestroyView, so it can outlive the view;
     * addFoundFile's isAdded check covers late results.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopRefresh();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    /**
     * Match order: document types first, then photo types, then any "video/" or "audio/" prefix;
     * other types do nothing. Documents and photos are fetched through ItemOpenTask with a
     * matching callback, and media goes to MediaPlayTask.
     */
    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l1)
    {
        com.dropbox.client2.f dropboxentry = (com.dropbox.client2.f)adapterview.getItemAtPosition(i);
        if(MimeTypeMatcher.findMatch(dropboxentry.i, DocViewerFragment.supportedMimeTypes) != null)
        {
            ItemOpenTask itemopentask = new ItemOpenTask(this, getActivity());
            itemopentask.open(dropboxentry, new DocumentOpenCallback(this));
            return;
        }
        if(MimeTypeMatcher.findMatch(dropboxentry.i, PhotoViewerFragment.supportedMimeTypes) != null)
        {
            ItemOpenTask itemopentask1 = new ItemOpenTask(this, getActivity());
            itemopentask1.open(dropboxentry, new PhotoOpenCallback(this));
            return;
        }
        if(dropboxentry.i.startsWith("video/") || dropboxentry.i.startsWith("audio/"))
        {
            MediaPlayTask mediaplaytask = new MediaPlayTask(this, dropboxentry);
            mediaplaytask.execute(new Void[0]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        if(menuitem.getItemId() == R.id.logout)
        {
            logout();
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        com.dropbox.client2.android.a_2 androidauthsession = (com.dropbox.client2.android.a_2)dropboxApi.a();
        // Proceeds only when the session's a() is true. b() and then d() give the token pair,
        // which is saved before login so it can be reused on the next launch. An
        // IllegalStateException is reported by toast and log and leaves the login state unchanged.
        if(!androidauthsession.a())
            return;
        try
        {
            androidauthsession.b();
            com.dropbox.client2.b.l l1 = androidauthsession.d();
            saveAccessKeys(l1.a, l1.b);
            setLoggedIn(true);
        }
        catch(IllegalStateException illegalstateexception)
        {
            showToast((new StringBuilder()).append("Couldn't authenticate with Dropbox:").append(illegalstateexception.getLocalizedMessage()).toString());
            Logger.error("DropboxFragment", "Error authenticating");
            illegalstateexception.printStackTrace();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(projectorInfo != null && getArguments().getBoolean("wantsStandByImage", true))
            StandbyImageHelper.show(getResources(), R.raw.start_dropbox, getProjectorVersion(), getProjectorHost(), getProjectorPort());
    }

    private static final com.dropbox.client2.b.j accessType;
    /**
     * Document and photo types plus the bare "video" key.
     */
    static final ArrayList supportedTypes;
    private boolean loggedIn;
    com.dropbox.client2.a_2 dropboxApi;
    PullToRefreshListView listView;
    /**
     * Non-null while a refresh runs; it is also the monitor that stopRefresh waits on.
     */
    RefreshTask refreshTask;
    private SectionListAdapter listAdapter;
    private Falcon.ProjectorInfo projectorInfo;
    /**
     * Normalized type to header-wrapped section adapter; it must hold exactly the sections added
     * to listAdapter.
     */
    private HashMap sectionAdapters = new HashMap();
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new LayoutListener(this);
    private View welcomeView;

    static 
    {
        accessType = com.dropbox.client2.b.j.DROPBOX;
        supportedTypes = new ArrayList();
        supportedTypes.addAll(DocViewerFragment.supportedMimeTypes);
        supportedTypes.addAll(PhotoViewerFragment.supportedMimeTypes);
        supportedTypes.add("video");
    }
}
