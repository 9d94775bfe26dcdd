// Stand-in for Minecraft's net.minecraft.util.GsonHelper (not the real class): JSON object parsing with Gson.
package net.minecraft.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static JsonObject parse(Reader reader) {
        return JsonParser.parseReader(reader).getAsJsonObject();
    }
}
