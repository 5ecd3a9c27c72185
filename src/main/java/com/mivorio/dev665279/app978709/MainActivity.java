/*
 * Builds the start screen from two resource arrays read at matching indexes: the class names and
 * the title strings. setContentView loads each class by name and keeps only those found, adding
 * the class and its title together, then shows the titles in a grid. A tap maps the row's adapter
 * position back to its class through open. Email30659 is run as an intent action, and any other
 * class is started as a screen.
 */
package com.mivorio.dev665279.app978709;

import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the app's screens and its e-mail action by title and opens the one tapped.
 * Items whose class is not in this build are left out.
 */
public class MainActivity extends MivorioActivity {

    /**
     * titles and classes stay in step: entry i of one belongs to entry i of the other, because
     * both are appended only after Class.forName succeeds.
     */
    private final List<String> titles = new ArrayList<String>();
    private final List<Class<?>> classes = new ArrayList<Class<?>>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
        TypedArray titleIds = getResources().obtainTypedArray(R.array.main_item_titles);
        String[] classNames = getResources().getStringArray(R.array.main_item_classes);
        // A skipped class shifts later rows up. For example, if classes 0 and 2 load and 1 does
        // not, positions 0 and 1 show titles 0 and 2.
        for (int i = 0; i < classNames.length; i++) {
            try {
                classes.add(Class.forName(classNames[i]));
                titles.add(titleIds.getString(i));
            } catch (ClassNotFoundException e) {
                // Not in this build.
            }
        }
        // The titles were already copied out as strings, so the TypedArray can be recycled before
        // the adapter reads them.
        titleIds.recycle();
        RecyclerView list = findViewById(R.id.main_items);
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.main_columns)));
        list.setAdapter(new ItemAdapter());
    }

    void open(int position) {
        Class<?> target = classes.get(position);
        if (target == Email30659.class) {
            new Email30659().runIntent(this);
        } else {
            startActivity(new Intent(this, target));
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while the row is being removed or rebound,
                    // so a tap in that moment is ignored.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) open(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles.get(position));
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }
    }
}
