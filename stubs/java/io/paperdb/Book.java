/*
 * Stand-in for Paper's Book (io.paperdb), which no registry serves: each key is one file in the
 * store's folder, and the value is serialized by Kryo, so objects need not be Serializable.
 */
package io.paperdb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Book {

    private final File folder;
    private final Kryo kryo = new Kryo();

    Book(File folder) {
        this.folder = folder;
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setClassLoader(Book.class.getClassLoader());
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
    }

    /**
     * The value stored under key, or defaultValue when nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T read(String key, T defaultValue) {
        File file = new File(folder, key);
        if (!file.exists()) {
            return defaultValue;
        }
        try (Input input = new Input(new FileInputStream(file))) {
            return (T) kryo.readClassAndObject(input);
        } catch (IOException e) {
            throw new RuntimeException("Paper: cannot read " + key, e);
        }
    }

    public synchronized <T> Book write(String key, T value) {
        folder.mkdirs();
        File temporary = new File(folder, key + ".tmp");
        try (Output output = new Output(new FileOutputStream(temporary))) {
            kryo.writeClassAndObject(output, value);
        } catch (IOException e) {
            throw new RuntimeException("Paper: cannot write " + key, e);
        }
        if (!temporary.renameTo(new File(folder, key))) {
            throw new RuntimeException("Paper: cannot write " + key);
        }
        return this;
    }
}
