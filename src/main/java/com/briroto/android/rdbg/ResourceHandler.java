/*
 * Answers the debugger's Page.getResourceTree and Page.getResourceContent requests. Each reply is
 * a map with the request's id, a null error and a result, which holds either the frame tree from
 * FrameTree or the text of one file. A file is read only when its url matches a name in the same
 * directory listing FrameTree uses. Otherwise, or when reading yields null, the content is a fixed
 * notice. Files whose names start or end with .dat are reindented by formatJson before they are
 * returned.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class ResourceHandler {
    public static GPrimitive getResourceTree(GPrimitive request, GBrirotoPrivate briroto) {
        // The id is copied so the debugger can pair the reply with its request.
        long id = request.getLong(Helpers.staticString("id"));
        GPrimitive out = CoreFactory.createPrimitive(2);
        out.put(Helpers.staticString("id"), id);
        out.putNull(Helpers.staticString("error"));

        GPrimitive result = CoreFactory.createPrimitive(2);
        GPrimitive frameTree = FrameTree.buildFrameTree(briroto);
        result.put(Helpers.staticString("frameTree"), frameTree);

        out.put(Helpers.staticString("result"), result);
        return out;
    }

    public static GPrimitive getResourceContent(GPrimitive request, GBrirotoPrivate briroto) {
        long id = request.getLong(Helpers.staticString("id"));
        GPrimitive out = CoreFactory.createPrimitive(2);
        out.put(Helpers.staticString("id"), id);
        out.putNull(Helpers.staticString("error"));

        GPrimitive result = CoreFactory.createPrimitive(2);

        GPrimitive args = request.get(Helpers.staticString("params"));
        String url = args.getString(Helpers.staticString("url"));

        String content;
        if(Helpers.isEmpty(url)) {
            // An empty URL stands for the root of the frame tree, which is not a file.
            content = Helpers.staticString("This isn't actually a file. It's a weird placeholder for the root frame.");
        } else {
            // The url must equal a listed name exactly. A path, or a name deleted since the tree
            // was built, fails the check and gets the notice below.
            content = isListedFile(briroto, url)
                ? HalFactory.openDirectory(briroto.getContextHolder().getContext(), null, true).readText(url)
                : null;
            if(content == null) {
                content = Helpers.staticString("This file no longer exists.");
            } else if (url.endsWith(".dat") || url.startsWith(".dat")) {
                // Looks like this file-format is JSON
                content = formatJson(content);
            }
        }
        result.put(Helpers.staticString("content"), content);
        // Content is always sent as plain text, never as base64.
        result.put(Helpers.staticString("base64Encoded"), false);

        out.put(Helpers.staticString("result"), result);
        return out;
    }

    private static boolean isListedFile(GBrirotoPrivate briroto, String url) {
        GVector<String> files = HalFactory.openDirectory(briroto.getContextHolder().getContext(), null, true).getContents();
        // A missing listing counts as no match.
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length(); i++) {
            if (url.equals(files.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reindents JSON text with four spaces per level in one pass, tracking the nesting depth and
     * whether the scan is inside a string. Outside strings, each opening bracket and each comma is
     * followed by a new line, each closing bracket goes on its own line one level out, and each
     * colon becomes ": ". For {"a":[1,2]} the output lines are {, then "a": [ indented once, then
     * 1, and 2 indented twice, then ] indented once, and finally }. An empty {} becomes {, a line
     * of four spaces, and }.
     */
    private static String formatJson(String content) {
        StringBuilder builder = new StringBuilder();
        String tab = Helpers.staticString("    ");
        char[] chars = content.toCharArray();
        int length = content.length();

        int depth = 0;
        boolean inString = false;

        for(int i=0; i<length; i++) {
            char c = chars[i];

            switch(c) {
                case '{':
                case '[': {
                    builder.append(c);
                    // Brackets inside strings are copied without any change to the layout.
                    if(inString) {
                        break;
                    }
                    builder.append('\n');
                    for(int d = 0; d < depth+1; d++) {
                        builder.append(tab);
                    }
                    ++depth;
                    break;
                }
                case '}':
                case ']': {
                    if(inString) {
                        builder.append(c);
                        break;
                    }
                    // Depth drops before indenting, so the closing bracket lines up with the line
                    // that opened it.
                    --depth;
                    builder.append('\n');
                    for(int d = 0; d < depth; d++) {
                        builder.append(tab);
                    }
                    builder.append(c);
                    break;
                }
                case ',': {
                    builder.append(c);
                    if(inString) {
                        break;
                    }
                    builder.append('\n');
                    for(int d = 0; d < depth; d++) {
                        builder.append(tab);
                    }
                    break;
                }
                case '"': {
                    // An unescaped " character (not at the very start) enters or leaves a string
                    if(i > 0 && chars[i-1] != '\\') {
                        if(inString) {
                            inString = false;
                        } else {
                            inString = true;
                        }
                    }
                    builder.append(c);
                    break;
                }
                case ':': {
                    if(inString) {
                        builder.append(c);
                    } else {
                        builder.append(": ");
                    }
                    break;
                }
                case '\t':
                case '\n':
                // Carriage returns are not among these cases, so they pass through the default
                // branch unchanged.
                case ' ': {
                    // Basic JSON whitespace characters. Outside of a string they are dropped,
                    // inside of a string they are kept.
                    if(inString) {
                        builder.append(c);
                    }
                    break;
                }
                default: {
                    builder.append(c);
                    break;
                }
            }
        }
        return builder.toString();
    }
}
