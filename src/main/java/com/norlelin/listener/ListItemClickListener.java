/*
 * Callback that receives the position of a clicked list item.
 */
package com.norlelin.listener;

public interface ListItemClickListener {
    void onItemClick( int position );
}
