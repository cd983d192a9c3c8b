/*
 * Declares an empty public class with no fields, methods or state.
 */
package app.tortevel.cn.colgapp.ui.gamelobby;

public class GameUrlManager {
}
