// Stand-in for Minecraft 1.21.11's class_5599 (client/render/entity/model/EntityModelLoader): plain, called members only.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Bakes model parts for model layers. Layers with registered data are built from it; the game's
 * own layers have no geometry here, so they give an empty part whose children appear when asked for.
 */
public class class_5599 implements class_4013 {
    private final Map<class_5601, class_5607> layers = new HashMap<>();

    public void register(class_5601 layer, class_5607 data) { layers.put(layer, data); }

    public class_630 method_32072(class_5601 layer) { // getModelPart
        class_5607 data = layers.get(layer);
        // An unregistered layer gives an empty part here; the game throws instead.
        return data != null ? data.method_32109() : new class_630(new java.util.ArrayList<>(), new HashMap<>());
    }

    @Override public void method_14491(class_3300 manager) { } // reload
}
