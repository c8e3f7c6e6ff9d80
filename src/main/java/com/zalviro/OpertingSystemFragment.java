package com.zalviro;

import android.support.v4.app.Fragment;

/**
 * Fragment of a drawer item; the item's position comes in its arguments under "OS".
 */
public class OpertingSystemFragment extends Fragment {
}
