/*
 * Shows a scrolling list of favourite rows, each with a "more" button that opens a popup menu
 * anchored to its row. onCreateView inflates the layout and gives the RecyclerView a vertical
 * LinearLayoutManager and the inner Adapter. The Adapter builds a FavVH for each row from the row
 * layout. Each FavVH wires its click handlers once, in its constructor, so a recycled row keeps
 * the listeners it was given when it was created. While a row's popup is open the row is tinted
 * dark, and it turns white again when the menu closes.
 */
package app.tortevel.cn.colgapp.splitinfo.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.CommonUtil;

import java.lang.reflect.Field;

public class MyfavorFragment extends ActivitySafeFragment implements PopupMenu.OnMenuItemClickListener {
    RecyclerView recyclerView;
    /**
     * Filled in onCreate; getMetrics writes into this object rather than returning a new one, so
     * it holds the display size at creation time.
     */
    DisplayMetrics dm = new DisplayMetrics();
    public static MyfavorFragment newInstance(){
        return new MyfavorFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout = inflater.inflate(R.layout.is_my_favorite,container,false);
        recyclerView = (RecyclerView) basicLayout.findViewById(R.id.recycler);
        // A LinearLayoutManager built from the activity lays the rows out in one vertical column.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(new Adapter());
        return basicLayout;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }

    class FavVH extends RecyclerView.ViewHolder{
        /**
         * itemView is final so the anonymous listeners below can capture it, both to recolour this
         * row and to anchor the popup to it.
         */
        public FavVH(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("click");
                }
            });
            ImageButton imageButton = (ImageButton)itemView.findViewById(R.id.is_myfav_more);

            // The click effect helper gets the same dark colour that tints the row while its menu
            // is open.
            CommonUtil.imageButtonClickEffect(imageButton, Color.parseColor("#455A64"));
            imageButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.getLayoutInflater().inflate(R.layout.is_myfav_menu, null, false);
                            // The row is tinted before the popup is built so it stays highlighted
                            // while the popup is visible; onCloseMenu below sets it back to white.
                            itemView.setBackgroundColor(Color.parseColor("#455A64"));
                            // The anonymous subclass overrides onCloseMenu so the row colour is
                            // reset when the menu closes. The popup is anchored to the row with
                            // TOP|RIGHT gravity.
                            PopupMenu popupMenu = new PopupMenu(mActivity,itemView,Gravity.TOP|Gravity.RIGHT){
                                @Override
                                public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
                                    super.onCloseMenu(menu, allMenusAreClosing);
                                    itemView.setBackgroundColor(Color.WHITE);
                                }
                            };
                            MenuInflater inflater = popupMenu.getMenuInflater();
                            // The items are inflated into the popup's own Menu, and this has to
                            // happen before show() for them to appear.
                            inflater.inflate(R.menu.is_myfav_menu,popupMenu.getMenu());
                            // force the popup menu to show item icons
                            try {
                                // getSuperclass is needed because the runtime class of popupMenu
                                // is the anonymous subclass above. Its getDeclaredField would not
                                // find the private mPopup field, which is declared on PopupMenu
                                // itself.
                                Field field = popupMenu.getClass().getSuperclass().getDeclaredField("mPopup");
                                field.setAccessible(true);
                                MenuPopupHelper helper = (MenuPopupHelper) field.get(popupMenu);
                                // setForceShowIcon(true) makes the popup draw the icons declared
                                // in the menu resource next to the item titles.
                                helper.setForceShowIcon(true);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            }
                            popupMenu.show();
                        }
                    }
            );
        }
        void setupMenuClickListeners(View view,final PopupWindow popupWindow){
            ImageButton refresh = (ImageButton) view.findViewById(R.id.is_menu_refresh);
            CommonUtil.buttonEffect(refresh);
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                    popupWindow.dismiss();
                }
            });
            ImageButton undo = (ImageButton) view.findViewById(R.id.is_menu_undo);
            CommonUtil.buttonEffect(undo);
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undo();
                    popupWindow.dismiss();
                }
            });
            ImageButton issue = (ImageButton) view.findViewById(R.id.is_menu_issue);
            CommonUtil.buttonEffect(issue);
            issue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    issue();
                    popupWindow.dismiss();
                }
            });
            ImageButton edit = (ImageButton) view.findViewById(R.id.is_menu_edit);
            CommonUtil.buttonEffect(edit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit();
                    popupWindow.dismiss();
                }
            });
            ImageButton delete = (ImageButton) view.findViewById(R.id.is_menu_delete);
            CommonUtil.buttonEffect(delete);
            delete.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delete();
                            popupWindow.dismiss();
                        }
                    }
            );
        }
    }
    void refresh(){

    }
    void undo(){

    }
    void issue(){

    }
    void edit(){

    }
    void delete(){

    }
    /**
     * Supplies rows to the RecyclerView, and each new holder wraps a freshly inflated row view.
     */
    class Adapter extends RecyclerView.Adapter<FavVH>{

        @Override
        public FavVH onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating against parent with attachToRoot false gives the row the parent's layout
            // params without adding it, because the RecyclerView attaches the row itself.
            View v = mActivity.getLayoutInflater().inflate(R.layout.is_my_favorite_item,parent,false);
            return new FavVH(v);
        }

        @Override
        public void onBindViewHolder(FavVH holder, int position) {

        }

        @Override
        public int getItemCount() {
            // The count is fixed, so exactly twenty positions are laid out however the list is
            // scrolled.
            return 20;
        }
    }
}
