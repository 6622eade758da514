// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (client entry point): plain, called members only.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
