// Stand-in for the launcher's Mixin service bootstrap: names the stand-in Mixin service.
package net.neoforged.fml.startup;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandinMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "StandinLauncher"; }
    @Override public String getServiceClassName() { return StandinMixinService.class.getName(); }
    @Override public void bootstrap() { }
}
