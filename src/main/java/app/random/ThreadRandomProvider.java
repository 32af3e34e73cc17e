package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import s9.a_2;

public final class ThreadRandomProvider extends a_2 {
    /**
     * Each calling thread gets its own generator, so threads never contend over a shared Random.
     */
    @Override
    public Random d() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }
}
