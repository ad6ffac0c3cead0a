// Replacement for luizgrp SectionedRecyclerViewAdapter, for this build.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A RecyclerView adapter made of sections, each with an optional header row and item rows. */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER = 0, ITEM = 1;
    private final List<Section> sections = new ArrayList<>();

    /**
     * Returns nothing here, unlike the library, which returns the section's tag.
     */
    public void addSection(Section section) {
        sections.add(section);
    }

    public void removeAllSections() {
        sections.clear();
    }

    @Override
    public int getItemCount() {
        int n = 0;
        // Counts every section; the library skips invisible ones.
        for (Section s : sections) n += s.getSectionItemsTotal();
        return n;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            int size = s.getSectionItemsTotal();
            if (position < start + size) {
                // Only header and item types, two per section; the library also has footer and
                // state types.
                return i * 2 + (s.hasHeader() && position == start ? HEADER : ITEM);
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section s = sections.get(viewType / 2);
        boolean header = viewType % 2 == HEADER;
        View v = LayoutInflater.from(parent.getContext()).inflate(header ? s.params.headerResourceId : s.params.itemResourceId, parent, false);
        return header ? s.getHeaderViewHolder(v) : s.getItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section s : sections) {
            int size = s.getSectionItemsTotal();
            if (position < start + size) {
                int p = position - start;
                if (s.hasHeader()) {
                    if (p == 0) {
                        s.onBindHeaderViewHolder(holder);
                        return;
                    }
                    p--;
                }
                s.onBindItemViewHolder(holder, p);
                return;
            }
            start += size;
        }
    }
}
