// Stand-in for the Curios API's ICurioStacksHandler: one curio slot type of an entity.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
    int getSlots();
}
