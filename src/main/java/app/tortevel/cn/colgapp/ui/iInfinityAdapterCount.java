/*
 * Declares getRealCount, an int count its implementers must supply.
 */
package app.tortevel.cn.colgapp.ui;

public interface iInfinityAdapterCount {
    int getRealCount();
}
