/*
 * Builds a swipeable pager of media category pages (directory, photo, music, video, document,
 * other), each titled with its label and an item count. getPageTitle forms the title from the
 * label at a position, and getItem rebuilds that title and compares it with each category's
 * expected title to pick which fragment to create. Each created fragment is also kept in a public
 * field so other code can reach the live page. The lists are held by reference, so titles and
 * pages follow changes once the pager is refreshed.
 */
package com.galratec.wpd_media;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;

import java.util.ArrayList;

public class ClusterFragmentPagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    boolean isWPD;
    String[] clusters;
    String[] clusterName;
    FragmentManager fm;

    ArrayList<DataStatus> listFileStatus;
    ArrayList<DataStatus> listDirectoryStatus;
    ArrayList<DataStatus> listPhotoStatus;
    ArrayList<DataStatus> listMusicStatus;
    ArrayList<DataStatus> listVideoStatus;
    ArrayList<DataStatus> listDocStatus;
    ArrayList<DataStatus> listOtherStatus;
    ArrayList<MetaData> listMusicMeta;

    public PhotoFragment pf;
    public DirectoryFragment df;
    public OthersFragment ofMusic;
    public OthersFragment ofVideo;
    public OthersFragment ofDoc;
    public OthersFragment ofOther;

    public ClusterFragmentPagerAdapter(FragmentManager fm,
            boolean _isWPD,
            Context _context,
            String[] _clusters,
            ArrayList<DataStatus> _listFileStatus,
            ArrayList<DataStatus> _listDirectoryStatus,
            ArrayList<DataStatus> _listPhotoStatus,
            ArrayList<DataStatus> _listMusicStatus,
            ArrayList<DataStatus> _listVideoStatus,
            ArrayList<DataStatus> _listDocStatus,
            ArrayList<DataStatus> _listOtherStatus,
            ArrayList<MetaData> _listMusicMeta) {
        super(fm);
        this.isWPD = _isWPD;
        this.context = _context;
        this.clusters = _clusters;
        this.fm = fm;
        this.listFileStatus = _listFileStatus;
        this.listDirectoryStatus = _listDirectoryStatus;
        this.listPhotoStatus = _listPhotoStatus;
        this.listMusicStatus = _listMusicStatus;
        this.listVideoStatus = _listVideoStatus;
        this.listDocStatus = _listDocStatus;
        this.listOtherStatus = _listOtherStatus;
        this.listMusicMeta = _listMusicMeta;

        // Index order here drives both lookups: 0 directory, 1 photo, 2 music, 3 video, 4
        // document, 5 other. A label matching none of them reads all six entries, so the array
        // needs at least six.
        clusterName = _context.getResources().getStringArray(R.array.Array_Type);

    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Matching by full title, for example label clusterName[1] with 12 photos gives "label
        // (12)", which fails this test and matches the photo branch below.
        if (getPageTitle(position).equals(clusterName[0] + " (" + listDirectoryStatus.size() + ")")) {
            df = DirectoryFragment.newInstance(isWPD, listDirectoryStatus);
            // Retaining the instance keeps the fragment across configuration changes instead of
            // rebuilding it.
            df.setRetainInstance(true);
            fragment = df;
        } else if (getPageTitle(position).equals(clusterName[1] + " (" + listPhotoStatus.size() + ")")) {
            pf = PhotoFragment.newInstance(isWPD, listPhotoStatus);
            pf.setRetainInstance(true);
            fragment = pf;
        } else if (getPageTitle(position).equals(clusterName[2] + " (" + listMusicStatus.size() + ")")) {
            // Music, video, document and other pages all receive the music metadata list, plus the
            // clusterName index so the fragment can tell them apart.
            ofMusic = OthersFragment.newInstance(isWPD, listMusicStatus, listMusicMeta, 2);
            ofMusic.setRetainInstance(true);
            fragment = ofMusic;
        } else if (getPageTitle(position).equals(clusterName[3] + " (" + listVideoStatus.size() + ")")) {
            ofVideo = OthersFragment.newInstance(isWPD, listVideoStatus, listMusicMeta, 3);
            ofVideo.setRetainInstance(true);
            fragment = ofVideo;
        } else if (getPageTitle(position).equals(clusterName[4] + " (" + listDocStatus.size() + ")")) {
            ofDoc = OthersFragment.newInstance(isWPD, listDocStatus, listMusicMeta, 4);
            ofDoc.setRetainInstance(true);
            fragment = ofDoc;
        } else if (getPageTitle(position).equals(clusterName[5] + " (" + listOtherStatus.size() + ")")) {
            ofOther = OthersFragment.newInstance(isWPD, listOtherStatus, listMusicMeta, 5);
            ofOther.setRetainInstance(true);
            fragment = ofOther;
        } else {
            // Fallback for labels outside the six categories; unlike the branches above, it is not
            // stored in df.
            fragment = DirectoryFragment.newInstance(isWPD, listDirectoryStatus);
        }
        // The cast throws ClassCastException if any of these fragment classes does not extend
        // SherlockFragment.
        return (SherlockFragment)fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all pages,
        // so getItem runs again and counts and fragment fields are refreshed.
        return POSITION_NONE;

    }

    @Override
    public int getCount() {
        // Page count follows the labels passed in, which may be fewer or more than six.
        return clusters.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Sizes are read on every call, so the count reflects the list at that moment; unknown
        // labels get no count.
        return clusters[position].equals(clusterName[0])
                ? clusters[position] + " (" + listDirectoryStatus.size() + ")"//目录
                : clusters[position].equals(clusterName[1])
                ? clusters[position] + " (" + listPhotoStatus.size() + ")"//图片
                : clusters[position].equals(clusterName[2])
                ? clusters[position] + " (" + listMusicStatus.size() + ")"//音乐
                : clusters[position].equals(clusterName[3])
                ? clusters[position] + " (" + listVideoStatus.size() + ")"//视频
                : clusters[position].equals(clusterName[4])
                ? clusters[position] + " (" + listDocStatus.size() + ")"//电子书
                : clusters[position].equals(clusterName[5])
                ? clusters[position] + " (" + listOtherStatus.size() + ")"//其它
                : clusters[position];

    }
}
