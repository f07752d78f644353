/*
 * Supplies the rows of a spinner from an array of labels. getView draws a compact row for the
 * selected item, and getDropDownView draws a taller, dark row for each entry of the open list.
 * Both methods pick the row icon by position, using a two-entry icon set when the array holds
 * exactly two labels and a larger set otherwise. Both also show the given SSID in place of the
 * first label when one was passed. In the larger set, the settings entry of the open list carries
 * a touch listener that launches the settings screen from the main activity; it counts presses and
 * times holds in the click and start fields, which every such listener from this adapter shares.
 */
package com.galratec.wpd_media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MainSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    /** Remember our context so we can use it when constructing views. */
    Activity context;

    /**
     * Created once in the constructor and reused by both view methods to inflate
     * R.layout.adapter_spinner.
     */
    private LayoutInflater myInflater;
    String wpdSSID;

    /**
     * Labels in display order; the length both sets the row count and chooses between the
     * two-entry and the larger icon set.
     */
    CharSequence[] items;
    /**
     * Number of presses on the settings icon since the last launch; it lives on the adapter, so
     * presses on any settings row view add to one count.
     */
    int click = 0;
    /**
     * Time in milliseconds of the last press on the settings icon, or of the last launch; a move
     * event is timed against it.
     */
    long start = 0;

    /**
     * Holds the icon and title views of one inflated row in the row's tag, so a recycled row is
     * rebound without searching its view tree again.
     */
    class ViewTag {
        ImageView icon;

        TextView title;

    }

    /**
     * Construct an adapter over the given entries. When an SSID is given, it replaces the label of the first entry.
     * 
     * @param context The activity used to inflate the rows.
     * @param items The labels of the entries in the dropdown.
     * @param wpdSSID The SSID shown for the first entry, or null.
     */
    public MainSpinnerAdapter(Activity context, CharSequence[] items, String wpdSSID) {
        this.context = context;
        // Cache the LayoutInflate to avoid asking for a new one each time.
        myInflater = LayoutInflater.from(context);

        this.items = items;
        this.wpdSSID = wpdSSID;
    }

    /**
     * The number of items in the list is the number of labels.
     */
    public int getCount() {
        return items.length;
    }

    /**
     * Since the data comes from an array, just returning the index is sufficent to get at the data. If we were using a more complex data structure, we would return whatever object represents one row in the list.
     */
    public Object getItem(int position) {
        return items[position];
    }

    /**
     * Use the array index as a unique id.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;
        // A null convertView means no recycled row is offered, so a fresh one is inflated and
        // tagged; otherwise the tag set on an earlier call is read back.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.adapter_spinner, null);
            viewTag = new ViewTag();
            viewTag.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewTag.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }
        // Rows are recycled between positions, so the listener is cleared first; without this, a
        // row reused for another entry would keep the settings listener and could open the
        // settings screen.
        viewTag.icon.setOnTouchListener(null);
        // Exactly two labels select the device and search icons; any other count uses the device,
        // downloads, phone and settings icons for positions 0 to 3.
        if (items.length == 2) {
            switch (position) {
                case 0:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_main_device);
                    break;
                case 1:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_main_search);
                    break;

                default:
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_main_device);
                    break;
                case 1:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_main_downloads);
                    break;
                case 2:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_main_phone);
                    break;
                case 3:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_main_setting);
                    // More than five taps, or a move more than five seconds after the last press, opens the settings screen.
                    viewTag.icon.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Each press restarts the hold timer used by the move case
                                    // below.
                                    start = System.currentTimeMillis();
                                    click++;
                                    // The count passes 5 on the sixth press: after five earlier
                                    // presses, click goes from 5 to 6 and is reset to 0 before the
                                    // launch check. It is reset even when the context is not the
                                    // main activity, and then nothing opens.
                                    if (click > 5) {
                                        click = 0;
                                        if (context instanceof MainActivity) {
                                            Intent intent = new Intent();
                                            intent.setClass(context, SettingsActivity.class);
                                            intent.putExtra("isGuess", true);
                                            intent.putExtra("comeFrom", 0);
                                            context.startActivity(intent);
                                            // The main activity is finished right after starting
                                            // the settings screen, so it leaves the back stack.
                                            context.finish();
                                            start = System.currentTimeMillis();
                                        }
                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    long end = System.currentTimeMillis();
                                    // A move counts as a long hold once more than 5000 ms have
                                    // passed since the last press; for example, a press at t and a
                                    // move at t + 5001 ms opens the settings screen.
                                    if ((end - start) > 5000) {
                                        if (context instanceof MainActivity) {
                                            Intent intent = new Intent();
                                            intent.setClass(context, SettingsActivity.class);
                                            intent.putExtra("isGuess", true);
                                            intent.putExtra("comeFrom", 0);
                                            context.startActivity(intent);
                                            context.finish();
                                            LOG.d("long click", "long click:" + "5s" + (end - start));
                                            start = System.currentTimeMillis();

                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                            // Returning true consumes every event on the icon, including the
                            // actions this switch ignores.
                            return true;
                        }

                    });
                    break;

                default:
                    break;
            }

        }
        // The SSID replaces only the label at position 0; with a null SSID, the array label is
        // shown at every position.
        if (position == 0 && wpdSSID != null) {
            viewTag.title.setText(wpdSSID);
        } else {
            viewTag.title.setText(items[position]);
        }

        viewTag.icon.setMinimumHeight(50);
        convertView.setMinimumHeight(50);
        // Each open-list row gets a black background at alpha 200 of 255, so it is mostly opaque.
        convertView.setBackgroundColor(Color.argb(200, 0, 0, 0));
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.adapter_spinner, null);
            viewTag = new ViewTag();
            viewTag.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewTag.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }
        // The selected-item row uses the status icon variants, and the larger set here also has a
        // search icon at position 4.
        if (items.length == 2) {
            switch (position) {
                case 0:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_status_device);
                    break;
                case 1:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_status_search);
                    break;

                default:
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_status_device);
                    break;
                case 1:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_status_downloads);
                    break;
                case 2:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_status_phone);
                    break;
                case 3:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_status_setting);
                    break;
                case 4:
                    viewTag.icon.setBackgroundResource(R.drawable.ic_status_search);
                    break;

                default:
                    break;
            }
        }

        if (position == 0 && wpdSSID != null) {
            viewTag.title.setText(wpdSSID);
        } else {
            viewTag.title.setText(items[position]);
        }

        // The selected-item row gets a smaller minimum height, 45, than the open-list rows, which
        // use 50.
        convertView.setMinimumHeight(45);
        return convertView;
    }

}
