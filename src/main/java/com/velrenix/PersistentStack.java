/*
 * Stack of strings that rewrites its whole state to a backing file through Java serialization
 * after every clear, pop, push or remove. getStack reloads it from that file. Other inherited
 * mutators change only memory until one of those four runs.
 */
package com.velrenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Stack;

public class PersistentStack extends Stack<String> {
    private final File backingFile;

    public static PersistentStack getStack(File backingFile) {
        // Any failure, such as a missing or corrupt file, yields an empty stack bound to the given
        // file. A loaded stack keeps the backingFile that was serialized with it.
        try (FileInputStream fin = new FileInputStream(backingFile)) {
            ObjectInput oi = new ObjectInputStream(fin);
            PersistentStack stack = (PersistentStack)oi.readObject();
            oi.close();
            fin.close();
            return stack;
        }
        catch (Exception e) {
            return new PersistentStack(backingFile);
        }
    }

    PersistentStack(File backingFile) {
        this.backingFile = backingFile;
    }

    @Override
    public void clear() {
        super.clear();
        save();
    }

    @Override
    public synchronized String pop() {
        final String popped = super.pop();
        save();
        return popped;
    }

    @Override
    public String push(final String object) {
        super.push(object);
        save();
        return object;
    }

    @Override
    public boolean remove(Object object) {
        boolean result = super.remove(object);
        save();
        return result;
    }

    private void save() {
        // Write errors are ignored, so memory and file can differ until a later save succeeds.
        try {
            FileOutputStream fos = new FileOutputStream(backingFile, false);
            ObjectOutputStream oo = new ObjectOutputStream(fos);
            oo.writeObject(this);
            oo.flush();
            oo.close();
            fos.flush();
            fos.close();
        } catch(IOException ignored) { }
    }
}
