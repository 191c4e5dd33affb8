// Stand-in for the map SDK's entry point: keeps the API key the app registers.
package ir.map.sdk_map;

import android.content.Context;

public class Mapir {
    private static Mapir instance;
    private final String apiKey;

    private Mapir(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Mapir getInstance(Context context, String apiKey) {
        instance = new Mapir(apiKey);
        return instance;
    }
}
