/*
 * Builds the frame tree the debugger asks for with Page.getResourceTree. The tree is a single root
 * frame node whose resources list holds one entry per file in the app's directory listing, except
 * an entry named ImageCache. Each node is a map holding a frame and a resources list, and
 * createResource picks the type and mime type from the file name. ResourceHandler.getResourceTree
 * wraps the finished tree in its response.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class FrameTree {
    // Helper methods
    public static void setFrame(GPrimitive frameTree, GPrimitive frame) {
        frameTree.put(Helpers.staticString("frame"), frame);
    }

    public static void setChildFrames(GPrimitive frameTree, GPrimitive childFrames) {
        frameTree.put(Helpers.staticString("childFrames"), childFrames);
    }

    public static void setResources(GPrimitive frameTree, GPrimitive resources) {
        frameTree.put(Helpers.staticString("resources"), resources);
    }

    /**
     * Only works on nodes that already hold a resources list, as every node from createFrameNode
     * does.
     */
    public static void addResource(GPrimitive frameTree, GPrimitive resource) {
        frameTree.get(Helpers.staticString("resources")).put(resource);
    }

    public static GPrimitive createFrameNode(GPrimitive frame) {
        GPrimitive frameNode = CoreFactory.createPrimitive(2);
        setFrame(frameNode, frame);
        setResources(frameNode, CoreFactory.createPrimitive(1));
        return frameNode;
    }

    public static GPrimitive createResource(String url) {
        GPrimitive resource = CoreFactory.createPrimitive(2);
        resource.put(Helpers.staticString("url"), url);
        // Matching is case-sensitive and looks only at the ends of the name. "settings.dat" and
        // ".dat_backup" count as JSON and "photo.jpg" as a JPEG image, while "photo.JPG" falls to
        // the text/plain branch.
        if(url.endsWith(".dat") || url.startsWith(".dat")) {
            // Looks like this is a JSON resource
            resource.put(Helpers.staticString("type"), Helpers.staticString("Document"));
            resource.put(Helpers.staticString("mimeType"), Helpers.staticString("application/json"));
        } else if(url.endsWith(".jpg")) {

            resource.put(Helpers.staticString("type"), Helpers.staticString("Image"));
            resource.put(Helpers.staticString("mimeType"), Helpers.staticString("image/jpeg"));
        } else {
            // For all other resource types, just use text
            resource.put(Helpers.staticString("type"), Helpers.staticString("Document"));
            resource.put(Helpers.staticString("mimeType"), Helpers.staticString("text/plain"));
        }
        return resource;
    }

    public static GPrimitive buildFrameTree(GBrirotoPrivate briroto) {
        GPrimitive frame = FrameInfo.createFrame(Helpers.staticString("app_root"));
        // The root gets id "0" and an empty url in place of the defaults from createFrame, and
        // ResourceHandler.getResourceContent treats an empty url as this root.
        FrameInfo.setId(frame, Helpers.staticString("0"));
        FrameInfo.setUrl(frame, Helpers.emptyString());
        GPrimitive frameTree = createFrameNode(frame);

        // The listed names are used directly as resource urls, and ResourceHandler checks the same
        // listing before it reads a file.
        GVector<String> files = HalFactory.openDirectory(briroto.getContextHolder().getContext(), null, true).getContents();
        for (int i = 0; i < files.length(); i++) {
            // Don't include the image cache
            if(files.elementAt(i).equals(Helpers.staticString("ImageCache"))) {
                continue;
            }
            addResource(frameTree, createResource(files.elementAt(i)));
        }

        return frameTree;
    }
}
