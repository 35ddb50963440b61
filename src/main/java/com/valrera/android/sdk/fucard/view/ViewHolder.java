/*
 * Wraps a root view so callers get typed lookups of its children.
 */
package com.valrera.android.sdk.fucard.view;

import android.view.View;

/**
 * Looks up the views of a fragment's layout, typed to the caller's view.
 */
public class ViewHolder {

    private final View convertView;

    public ViewHolder(View convertView) {
        this.convertView = convertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        // The cast is unchecked: a wrong type fails at the caller's assignment, and a missing id
        // gives null.
        return (T) convertView.findViewById(id);
    }
}
