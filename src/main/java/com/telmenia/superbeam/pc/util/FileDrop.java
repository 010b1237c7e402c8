package com.telmenia.superbeam.pc.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Makes a component, and when recursive the components inside it, a drop target for files
 * dropped from the desktop's file manager, and hands them to a listener.
 */
public final class FileDrop {

    public interface Listener {
        void filesDropped(File[] files);
    }

    private final DropTargetAdapter adapter;

    public FileDrop(Container container, boolean recursive, final Listener listener) {
        adapter = new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent event) {
                event.acceptDrop(DnDConstants.ACTION_COPY);
                File[] files;
                try {
                    List<?> list = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    files = list.toArray(new File[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    event.dropComplete(false);
                    return;
                }
                // Completed before the listener runs, as the listener may block in a modal dialog.
                event.dropComplete(true);
                listener.filesDropped(files);
            }
        };
        makeDropTarget(container, recursive);
    }

    private void makeDropTarget(Component component, boolean recursive) {
        new DropTarget(component, DnDConstants.ACTION_COPY, adapter, true);
        if (recursive && component instanceof Container)
            for (Component child : ((Container) component).getComponents())
                makeDropTarget(child, true);
    }
}
