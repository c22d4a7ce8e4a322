package de.ZendeDor.Remote;

import android.app.ListActivity;

/**
 * Common base of the list screens. Each layout they set holds a ListView with the id
 * {@code @android:id/list}.
 */
public class BaseBrowseActivity extends ListActivity {
}
