package app.stream;

import java.util.ArrayDeque;
import java.util.Queue;

public final class Utils {

    /**
     * Creates an empty queue with room for the given number of items before it grows.
     */
    public static <T> Queue<T> createQueue(int size) {
        // The size is only the starting capacity; ArrayDeque grows past it and rejects null items.
        return new ArrayDeque<>(size);
    }
}
