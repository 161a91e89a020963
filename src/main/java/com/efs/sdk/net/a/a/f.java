/*
 * Declares a contract with four overloads of a and one b, plus nested interfaces in which c
 * extends d and a_2 extends b, exposing strings, an int and a byte array.
 */
package com.efs.sdk.net.a.a;

import java.io.IOException;
import java.io.InputStream;

public interface f {
    InputStream a(String first, String second, String third, InputStream stream);

    void a();

    void a(a_2 value);

    void a(c value);

    String b();

    interface d {
        String a();

        int b();
    }

    interface b {
        String a();
    }

    interface c extends d {
    }

    interface a_2 extends b {
        String b();

        String c();

        byte[] d() throws IOException;
    }
}
