/*
 * Builds a GPrimitive tree from parse callbacks that arrive in document order, such as
 * startObject, startPair, primitive, endPair and endObject. primitiveStack holds the open
 * containers and current is its top. keyStack and pairFlags hold one entry per open pair, and the
 * flag records whether primitive() has already stored that pair's value. root becomes the first
 * container opened, or a bare value once its pair ends. The handler removes itself from its
 * GJsonHandlerStack when a container at its own depth closes, or when a pair ends that it did not
 * open.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.lib.Primitive;

public class JsonEventHandler extends JsonHandlerBasic
{
    /**
     * depth is the nesting level this handler owns. An end event carrying the same depth pops it
     * off handlerStack.
     */
    public JsonEventHandler(GJsonHandlerStack parent, int depth)
    {
        handlerStack = parent;
        this.depth = depth;
        primitiveStack = new GVector<GPrimitive>();
        root = null;
        current = null;
        lastEnded = null;
        keyStack = new GVector<String>();
        pairFlags = new GVector<GPrimitive>();
    }

    public GPrimitive getRoot()
    {
        return root;
    }

    public boolean startArray(int depth)
    {
        // Type 1 is an array.
        current = new Primitive(1);
        // The first container opened becomes root, and nested containers are pushed on top of it.
        primitiveStack.addElement(current);
        if (root == null)
        {
            root = current;
        }

        return true;
    }

    public boolean endArray(int depth)
    {
        // lastEnded keeps the closed container so that endPair can store it under its key when the
        // parent is an object.
        lastEnded = current;
        primitiveStack.removeElementAt(primitiveStack.size() - 1);

        if (primitiveStack.size() > 0)
        {
            current = primitiveStack.lastElement();
        }
        else
        {
            current = null;
        }

        // Only an array parent takes the child here. An object parent receives it in endPair under
        // the pending key.
        if ((current != null) && (current.type() == 1))
        {
        	current.put(lastEnded);
        }

        if (this.depth == depth)
        {
            handlerStack.popHandler();
        }

        return true;
    }

    public boolean startObject(int depth)
    {
        // Type 2 is an object.
        current = new Primitive(2);
        primitiveStack.addElement(current);
        if (root == null)
        {
            root = current;
        }

        return true;
    }

    public boolean endObject(int depth)
    {
        lastEnded = current;
        primitiveStack.removeElementAt(primitiveStack.size() - 1);

        if (primitiveStack.size() > 0)
        {
            current = primitiveStack.lastElement();
        }
        else
        {
            current = null;
        }

        if ((current != null) && (current.type() == 1))
        {
        	current.put(lastEnded);
        }

        if (this.depth == depth)
        {
            handlerStack.popHandler();
        }

        return true;
    }

    public boolean startPair(int depth, String key)
    {
        // The key is copied into a new String, and a false flag is pushed to mark that the pair's
        // value is not stored yet.
        keyStack.addElement(new String(key.toCharArray()));
        pairFlags.addElement(new Primitive(false));

        return true;

    }

    public boolean endPair(int depth)
    {
        // With no root, the value that primitive() left in current becomes the root, and the
        // handler is finished.
        if (root == null)
        {
            root = current;
            handlerStack.popHandler();
        }
        else
        {
            int count = pairFlags.size();
            // No open pair in this handler means the event closes an outer pair, so control
            // returns to the previous handler.
            if (count == 0)
            {
            	handlerStack.popHandler();
            }
            else
            {
            	// A true flag means primitive() already stored the value. Otherwise the value is
            	// the container that just closed. For {"a":[1]}, endArray returns current to the
            	// object without adding the array, so here the flag is false and the array is
            	// stored under "a".
            	boolean consumed = pairFlags.lastElement().getBool();
            	if (!consumed)
            	{
            		String key = keyStack.lastElement();
            		current.put(key, lastEnded);
            	}
            	keyStack.removeElementAt(keyStack.size() - 1);
            	pairFlags.removeElementAt(pairFlags.size() - 1);
            }
        }

        return true;
    }

    public boolean primitive(int depth, GJsonPrimitive value)
    {
        GPrimitive _value = toPrimitive(value);

        // Before any container exists, a bare value is only held in current, and endPair later
        // promotes it to root.
        if (root == null)
        {
            current = _value;
        }
        else
        {
            if (current.type() == 1)
            {
                current.put(_value);
            }
            else if (current.type() == 2)
            {
            	String key = keyStack.lastElement();
            	current.put(key, _value);
            	pairFlags.lastElement().set(true);
            }
        }

        return true;
    }

    /**
     * Converts the parser's value into a Primitive of the matching kind. Any type not listed gets
     * the no-argument Primitive.
     */
    private GPrimitive toPrimitive(GJsonPrimitive value)
    {
        Primitive result = null;

        switch (value.getType())
        {
            default:
            	result = new Primitive();
            	break;
            case JsonPrimitiveCore.PRIMITIVE_BOOL:
            	boolean b = value.getBool();
            	result = new Primitive(b);
            	break;
            case JsonPrimitiveCore.PRIMITIVE_LONG:
            	long l = value.getLong();
            	result = new Primitive(l);
            	break;
            case JsonPrimitiveCore.PRIMITIVE_DOUBLE:
            	double d = value.getDouble();
            	result = new Primitive(d);
            	break;
            case JsonPrimitiveCore.PRIMITIVE_STRING:
            	String s = value.ownString(false);
            	result = new Primitive(s);
            	break;
        }

        return result;
    }

    /**
     * Open containers, innermost last.
     */
    private GVector<GPrimitive>      primitiveStack;
    /**
     * One flag per open pair, set true once its value has been stored.
     */
    private GVector<GPrimitive>      pairFlags;
    private GVector<String>         keyStack;
    private GPrimitive               root;
    private GPrimitive               current;
    private GPrimitive               lastEnded;
    private GJsonHandlerStack       handlerStack;
    private int                     depth;
}
