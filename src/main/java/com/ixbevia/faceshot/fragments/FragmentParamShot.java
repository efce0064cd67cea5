/*
 * Shows and edits the parameters of a photo shot: size, top and bottom margins, face and head
 * height, marking type, corner type and size, and grayscale. Visible rows of the SQLite table
 * format_bd fill the format spinner, and picking a row loads its values into the shared
 * FormatStructure format and the edit fields. When a field loses focus, the value is clamped, the
 * head and margins are kept consistent, and format is rebuilt from every field. After each
 * accepted change, changeParamShot packs format into a ParamShotStructure for
 * OnChangeParamFormatListener. The flag updateDataFormat is raised while widgets are filled from
 * code, so the focus and selection handlers ignore those events.
 */
package com.ixbevia.faceshot.fragments;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.FormatStructure;
import com.ixbevia.faceshot.ParamShotStructure;
import com.ixbevia.faceshot.R;

public class FragmentParamShot extends Fragment implements AdapterView.OnItemSelectedListener{

    /**
     * Optional callback for a click on the expand icon; only wired when the device is in portrait
     * orientation.
     */
    OnVisiblePanelParamListener mVisiblePanelParamListener;
    /**
     * Receives every ParamShotStructure built by changeParamShot; when it is null, changes stay
     * inside this fragment.
     */
    OnChangeParamFormatListener mChangeParamFormatListener;

    /**
     * Binds the name column of the visible format rows to the format spinner; swapCursor replaces
     * its cursor in updateSpinnerFormat.
     */
    SimpleCursorAdapter spinAdapter;
    SQLiteDatabase mDb;
    DBHelper mDBHelper;
    /**
     * The same cursor object is handed to spinAdapter, so reads through either one see the same
     * row.
     */
    Cursor cursor; //Указатель на текущ запись
    /**
     * Stays false when opening or querying the database throws SQLException; the spinner handler
     * then never loads a row.
     */
    boolean loadDataBD; //загружены данные из БД
    View viewLayout;
    /**
     * Working copy of all parameters: filled from a database row, from the fields after focus
     * loss, or from updateFormat(ParamShotStructure).
     */
    FormatStructure format; //Переменная для считывания данных
    /**
     * Set only by a touch on the format spinner, so a selection made from code does not load a
     * row.
     */
    private boolean changedFormat;
    /**Выбранный формат фотографии*/
    private int id_selectedFormat = -1;
    /**
     * Stays "-" until a row is read in onCreateView or onItemSelected.
     */
    private String name_selectedFormat = "-";
    /**
     * Position inside the visible-rows cursor, not the _id; it is saved under the "format" key and
     * restored when the view is recreated.
     */
    private int index_selectedFormat = -1;
    /**
     * Copied from the row's count column; 1 until a row is read.
     */
    private int count_printshot = 1;
    /**
     * Raw text of the row's paper column; getPaperFormat turns it into a number.
     */
    private String paper = "0";

    Spinner spinnerMarking;
    Spinner spinnerCorner;
    Spinner spinnerFormat;
    EditText editFace;
    EditText editHead;
    EditText editWidth;
    EditText editHeight;
    EditText editTopfield;
    EditText editBottomfield;
    EditText editSizeCorner;
    CheckBox checkboxGray;
    TableLayout tableLayout;

    /**
     * Флаг обновления данных, что бы исключить дублирование событий
     */
    boolean updateDataFormat;

    public FormatStructure GetFormatData(){
        return format;
    };

    /**
     * Returns 0 until tableLayout is assigned at the end of onCreateView, and 0 before layout has
     * measured it.
     */
    public int GetHeight(){
        int h = 0;
        if (tableLayout != null)
            h = tableLayout.getHeight();
        return h;
    }

    /**
     * The database query, adapter and restore steps run after all listeners are attached, and the
     * spinner selection is applied last, once the cursor sits on the chosen row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        changedFormat = false;
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps both handlers silent while the view is being built; updateFormat, changeMarking,
        // changeCorner and the focus handler later set the flag back to false.
        updateDataFormat = true;
        viewLayout = inflater.inflate(R.layout.fragment_shot_param, container, false);
        format = new FormatStructure();
        // Defaults give the focus handler values to restore before any database row has been
        // loaded.
        format.setDefaultValue();

        if (Constants.portraitOrientation(getContext())) {
            ImageView imgVisiblePanel = viewLayout.findViewById(R.id.imageShowParam);
            imgVisiblePanel.setOnClickListener(view -> {
                if (mVisiblePanelParamListener != null)
                    mVisiblePanelParamListener.onVisiblePanelParam();
            });
        }
        //спинеры
        spinnerFormat = (Spinner) viewLayout.findViewById(R.id.spinnerFormat);
        spinnerCorner =  viewLayout.findViewById(R.id.spinnerCorner);
        spinnerMarking = viewLayout.findViewById(R.id.spinnerMarking);
        spinnerCorner.setOnItemSelectedListener(this);
        spinnerMarking.setOnItemSelectedListener(this);
        spinnerFormat.setOnItemSelectedListener(this);
        //edittext
        editWidth = viewLayout.findViewById(R.id.editWidth);
        editHeight = viewLayout.findViewById(R.id.editHeight);
        editTopfield = viewLayout.findViewById(R.id.editTopfield);
        editBottomfield = viewLayout.findViewById(R.id.editBottomfield);
        editFace = viewLayout.findViewById(R.id.editFace);
        editHead = viewLayout.findViewById(R.id.editHead);
        editSizeCorner = viewLayout.findViewById(R.id.editSizeCorner);
        checkboxGray = viewLayout.findViewById(R.id.checkboxGray);

        // A single listener serves all seven edit fields and tells them apart by view id.
        focusListener = (new View.OnFocusChangeListener() {
            // Keeps height = topfield + head + bottomfield with head at least 10. It changes the
            // field not being edited, except when the edited field itself must yield. Example:
            // height 45, top 5 and a new bottom of 32 give head 8; that is under 10, so bottom
            // becomes 45 - 5 - 10 = 30 and head becomes 10.
            private void calcHeadSize(View v) {
                int head, foot, shot;
                updateDataFormat = true;
                int height = Constants.getIntegerEditView(editHeight);
                int bottomfield = Constants.getIntegerEditView(editBottomfield);
                int topfield = Constants.getIntegerEditView(editTopfield);
                // May be negative when the margins exceed the height; the branches below then fall
                // back to the minimum head of 10.
                int newHead = height - bottomfield - topfield;

                switch (v.getId()) {
                    case R.id.editBottomfield:
                        if (newHead < 10) {
                            bottomfield = height - topfield - 10;
                            editHead.setText("10");
                            editBottomfield.setText(String.valueOf(bottomfield));
                        } else {
                            editHead.setText(String.valueOf(newHead));
                        }
                        break;
                    case R.id.editTopfield:
                        if (newHead < 10) {
                            topfield = height - bottomfield - 10;
                            editHead.setText("10");
                            editTopfield.setText(String.valueOf(topfield));
                        } else {
                            editHead.setText(String.valueOf(newHead));
                        }
                        break;
                    // Here the height itself grows. Example: top 5 and bottom 40 give 55, so any
                    // height under 55 is raised to 55.
                    case R.id.editHeight:
                        //+увеличиваем высоту, если head < 10
                        if (newHead < 10) {
                            height = 10 + bottomfield + topfield;
                            editHead.setText("10");
                            editHeight.setText(String.valueOf(height));
                        } else {
                            editHead.setText(String.valueOf(newHead));
                        }
                        break;
                    case R.id.editHead:
                        //нижнее поле не меньше 2, иначе уменьшаем head
                        head = Constants.getIntegerEditView(editHead);
                        // Example: height 45, top 5 and head 40 give shot 40 and foot 0; foot
                        // becomes 2 and head is cut to 38.
                        shot = height - topfield;
                        foot = shot - head;
                        if (foot < 2) {
                            foot = 2;
                            editHead.setText(String.valueOf(shot - foot));
                        }
                        editBottomfield.setText(String.valueOf(foot));
                        break;
                }
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (updateDataFormat) return;
                if (!hasFocus) {

                    // An unreadable entry counts as empty, and so does 0. Either way the field
                    // gets back its last accepted value from format instead of being clamped.
                    boolean empty = true;
                    EditText editText = null;

                    try {
                        editText = ((EditText) v);
                        if (Constants.getIntegerEditView(v) != 0)
                            empty = false;
                    } catch (Exception e) {
                    }

                    if (empty) {
                        int val = 0;
                        switch (v.getId()) {
                            case R.id.editWidth:
                                val = format.width;
                                break;
                            case R.id.editHeight:
                                val = format.height;
                                break;
                            case R.id.editTopfield:
                                val = format.top_margin;
                                break;
                            case R.id.editBottomfield:
                                val = format.bottom_margin;
                                break;
                            case R.id.editFace:
                                val = format.height_face;
                                break;
                            case R.id.editHead:
                                val = format.height_head;
                                break;
                            case R.id.editSizeCorner:
                                val = format.size_corner;
                                break;
                            // Any other view id is ignored, so a field added to the layout without
                            // a case here is never restored.
                            default:
                                return;
                        }
                        editText.setText(String.valueOf(val));
                    } else {
                        // newFormat is a snapshot of format taken before the edit, so the listener
                        // can be skipped when clamping leaves every value unchanged.
                        int width, height, bottomfield, topfield, head, face;
                        //сохраняем значения предыдущего формата
                        FormatStructure newFormat = new FormatStructure();
                        newFormat.setDefaultValue();
                        newFormat.copyFormatStructure(format);
                        switch (v.getId()) {

                            // Width is held to 20..100; for example, 150 becomes 100 and 7 becomes
                            // 20.
                            case R.id.editWidth:
                                width = Constants.getIntegerEditView(editWidth);
                                if (width < 20) {
                                    width = 20;
                                } else if (width > 100) {
                                    width = 100;
                                }
                                editWidth.setText(String.valueOf(width));
                                break;
                            // Height is held to 30..150, then calcHeadSize adjusts the head, or
                            // raises the height again if the margins need more room.
                            case R.id.editHeight:
                                height = Constants.getIntegerEditView(editHeight);
                                if (height < 30) {
                                    height = 30;
                                } else if (height > 150) {
                                    height = 150;
                                }

                                editHeight.setText(String.valueOf(height));
                                calcHeadSize(v);
                                break;
                            case R.id.editTopfield:
                                topfield = Constants.getIntegerEditView(editTopfield);
                                //проверка на минимальное значение верхнего поля
                                if (topfield < 2) {
                                    topfield = 2;
                                }
                                editTopfield.setText(String.valueOf(topfield));
                                calcHeadSize(v);
                                break;
                            case R.id.editBottomfield:
                                bottomfield = Constants.getIntegerEditView(editBottomfield);
                                //проверка на минимальное значение нижнего поля
                                if (bottomfield < 2) {
                                    bottomfield = 2;
                                }
                                editBottomfield.setText(String.valueOf(bottomfield));
                                calcHeadSize(v);
                                break;
                            // Face is held between 5 and half the current height using integer
                            // division; a height of 45 caps it at 22.
                            case R.id.editFace:
                                int maxSize = Constants.getIntegerEditView(editHeight) / 2;
                                face = Constants.getIntegerEditView(editFace);
                                //ограничение размера лица
                                if (face < 5) {
                                    face = 5;
                                } else if (face > maxSize) {
                                    face = maxSize;
                                }
                                editFace.setText(String.valueOf(face));
                                break;
                            // Head must be at least 10, and calcHeadSize then moves the bottom
                            // margin so the total still matches the height.
                            case R.id.editHead:
                                head = Constants.getIntegerEditView(editHead);
                                if (head < 10) {
                                    head = 10;
                                }
                                editHead.setText(String.valueOf(head));
                                calcHeadSize(v);
                                break;
                            // Uses the same limits as face: from 5 up to half the height.
                            case R.id.editSizeCorner:
                                maxSize = Constants.getIntegerEditView(editHeight) / 2;
                                int sizeCorner = Constants.getIntegerEditView(editSizeCorner);
                                //ограничение размера угла
                                if (sizeCorner < 5) {
                                    sizeCorner = 5;
                                } else if (sizeCorner > maxSize) {
                                    sizeCorner = maxSize;
                                }
                                editSizeCorner.setText(String.valueOf(sizeCorner));
                                break;

                        }
                        // All fields are read back, not just the edited one, because calcHeadSize
                        // may have rewritten the head, margins or height.
                        format.width = Constants.getIntegerEditView(editWidth);
                        format.height = Constants.getIntegerEditView(editHeight);
                        format.top_margin = Constants.getIntegerEditView(editTopfield);
                        format.bottom_margin = Constants.getIntegerEditView(editBottomfield);
                        format.height_face = Constants.getIntegerEditView(editFace);
                        format.height_head = Constants.getIntegerEditView(editHead);
                        format.size_corner = Constants.getIntegerEditView(editSizeCorner);

                        // Reopens the handlers; calcHeadSize had set the flag to keep its own
                        // writes from being handled as edits.
                        updateDataFormat = false;
                        // Notifies only when FormatStructure.equals reports a difference from the
                        // snapshot taken before the edit.
                        if (!format.equals(newFormat)) {
                            changeParamShot();
                        }
                    }
                }
            }
        });
        editWidth.setOnFocusChangeListener(focusListener);
        editHeight.setOnFocusChangeListener(focusListener);
        editTopfield.setOnFocusChangeListener(focusListener);
        editBottomfield.setOnFocusChangeListener(focusListener);
        editFace.setOnFocusChangeListener(focusListener);
        editHead.setOnFocusChangeListener(focusListener);
        editSizeCorner.setOnFocusChangeListener(focusListener);

        //обработка событий
        checkboxGray.setOnClickListener(v -> {
            format.gray = ((CheckBox) v).isChecked();
            changeParamShot();
        });

        loadDataBD = false;
        mDBHelper = new DBHelper(getActivity());
        // Defaults to the first visible row when there is no saved state.
        index_selectedFormat = 0;
        id_selectedFormat = -1;
        try {
            mDb = mDBHelper.getReadableDatabase();
            // Reads only rows with hide = 0, ordered by _id, so a spinner position maps to the nth
            // visible row in that order.
            cursor = mDb.query("format_bd", null, "hide = 0"
                    , null, null, null, "_id");

            spinAdapter = new SimpleCursorAdapter(getActivity(), R.layout.spinner_item, cursor,
                    new String[]{"name"}, new int[]{R.id.textSpinner}, 0);
            spinAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerFormat.setAdapter(spinAdapter);
            //загрузка данных по формату
            cursor.moveToFirst();
            // Set only after the adapter is attached and the cursor is on its first row.
            loadDataBD = true;

        } catch (SQLException ignored) {
        }

        // восстановление при изменении ориентации
        if (savedInstanceState != null) {
            // The saved index is clamped to the last row in case rows were hidden or deleted
            // meanwhile; with no rows it becomes -1.
            index_selectedFormat = savedInstanceState.getInt("format");
            if (index_selectedFormat > cursor.getCount() - 1) {
                index_selectedFormat = cursor.getCount() - 1;
            }
            cursor.moveToPosition(index_selectedFormat);
        }

        // Only id, name, count and paper are read here; the size fields in format keep their
        // defaults until a row is loaded through updateFormat.
        if (loadDataBD && cursor.getCount() > 0) {
            id_selectedFormat = spinAdapter.getCursor().getInt(cursor.getColumnIndexOrThrow("_id"));
            name_selectedFormat = spinAdapter.getCursor().getString(cursor.getColumnIndexOrThrow("name"));
            count_printshot = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            paper = spinAdapter.getCursor().getString(cursor.getColumnIndexOrThrow("paper"));
        }
        // Returns false so the spinner still handles the touch and opens its list as usual.
        spinnerFormat.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                changedFormat = true;
            }
            return false;
        });
        spinnerFormat.setSelection(index_selectedFormat);

        // Assigned last, so GetHeight returns 0 while this method is still running.
        tableLayout = viewLayout.findViewById(R.id.paramShotLayout);
        return viewLayout;
    }

    /**
     * Declared as a field so the same listener instance can be attached to every edit field.
     */
    View.OnFocusChangeListener focusListener;
    /**
     * The cursor and database are closed only here; updateSpinnerFormat uses mDb, so it must not
     * run after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
        if (mDb != null) mDb.close();
    }

    public void addVisiblePanelParamListener(OnVisiblePanelParamListener mVisiblePanelParamListener) {
        this.mVisiblePanelParamListener = mVisiblePanelParamListener;
    }

    public void addChangeParamFormatListener(OnChangeParamFormatListener mChangeParamFormatListener) {
        this.mChangeParamFormatListener = mChangeParamFormatListener;
    }

    /**
     * true shows the expand icon and false the collapse icon; call it only after onCreateView,
     * because viewLayout is null before that.
     */
    public void SetExpandIcon(boolean isExpand){
        ImageView imgExpand = viewLayout.findViewById(R.id.imageShowParam);
        imgExpand.setImageResource(isExpand ?
                R.drawable.ic_bottomsheet_expand:
                R.drawable.ic_bottomsheet_collapse);
    }

    /**
     * -1 means no row has been read yet.
     */
    public int getIdFormat() {
        return  id_selectedFormat;
    }

    public String getNameFormat() {
        return  name_selectedFormat;
    }

    public int getCountShotFormat() {
        return count_printshot;
    }

    /**
     * null gives 0; text that is not a number makes Integer.parseInt throw NumberFormatException.
     */
    public int getPaperFormat() {
        return paper == null ? 0 : Integer.parseInt(paper);
    }

    //Обработчики выпадающих списков
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (updateDataFormat) return;//проверка на дублирование
        // Marking and corner changes fall through to changeParamShot below; the format case
        // returns early because it notifies by itself, and only when the user touched the spinner.
        switch (parent.getId()) {
            case R.id.spinnerMarking:
                changeMarking(position);
                break;
            case R.id.spinnerCorner:
                changeCorner(position);
                break;
            case R.id.spinnerFormat:
                //только если загрузили данные из БД и формат выбран пользователем
                if (loadDataBD && changedFormat) {
                    //получить числовой id по позиции элемента
                    id_selectedFormat = spinAdapter.getCursor().getInt(
                            cursor.getColumnIndexOrThrow("_id"));
                    name_selectedFormat = spinAdapter.getCursor().getString(
                            cursor.getColumnIndexOrThrow("name"));
                    paper = spinAdapter.getCursor().getString(
                            cursor.getColumnIndexOrThrow("paper"));
                    updateFormat(position);
                    changeParamShot();
                }
                // Reset on every format selection, so the next selection made from code is ignored
                // again.
                changedFormat = false;
                return;
            default:
                return;
        }
        changeParamShot();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Marking 0 means the head and bottom margin are edited directly and face is locked; any other
     * marking reverses this. The flag stays raised while the fields are enabled or disabled.
     */
    private void changeMarking(int marking) {
        updateDataFormat = true;
        format.type_marking = marking;
        if (marking == 0) {
            editFace.setEnabled(false);
            editHead.setEnabled(true);
            editBottomfield.setEnabled(true);
        } else {
            editFace.setEnabled(true);
            editHead.setEnabled(false);
            editBottomfield.setEnabled(false);
        }
        updateDataFormat = false;
    }

    /**
     * Corner 0 disables the corner size field; any other value enables it. The view is looked up
     * again before use.
     */
    private void changeCorner(int corner) {
        updateDataFormat = true;
        format.type_corner = corner;
        editSizeCorner = viewLayout.findViewById(R.id.editSizeCorner);
        if (corner == 0) {
            editSizeCorner.setEnabled(false);
        } else {
            editSizeCorner.setEnabled(true);
        }
        updateDataFormat = false;
    }

    /**
     * Builds a new ParamShotStructure from format on every call, so the listener never holds a
     * reference to format itself.
     */
    public void changeParamShot() {
        ParamShotStructure paramShotStructure = new ParamShotStructure();
        paramShotStructure.marking = format.type_marking;
        paramShotStructure.corner = format.type_corner;

        paramShotStructure.width = format.width;
        paramShotStructure.height = format.height;
        paramShotStructure.topField = format.top_margin;
        paramShotStructure.bottomField = format.bottom_margin;
        paramShotStructure.sizeFace = format.height_face;
        paramShotStructure.sizeHead = format.height_head;
        paramShotStructure.sizeCorner = format.size_corner;
        paramShotStructure.grayscale = format.gray;
        if (mChangeParamFormatListener != null)
            mChangeParamFormatListener.onChangeParamFormat(paramShotStructure);
    }

    /**
     * Only the spinner position is saved. The edited values are not, so after a restore the fields
     * show the row's stored data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("format", index_selectedFormat);
    }

    /**
     * Loads the cursor's current row into format and every widget. It does not notify the
     * listener; both callers call changeParamShot afterwards. Without database data it resets
     * format to defaults, replacing the object that GetFormatData returned.
     */
    private void updateFormat(int newPosition) {
        updateDataFormat = true;
        index_selectedFormat = newPosition;
        if (loadDataBD) {
            //преобразование значений
            boolean gray = cursor.getInt(cursor.getColumnIndexOrThrow("gray")) == 0 ? false : true;

            format.type_marking = cursor.getInt(cursor.getColumnIndexOrThrow("marking"));
            format.width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
            format.height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
            format.top_margin = cursor.getInt(cursor.getColumnIndexOrThrow("topfield"));
            format.bottom_margin = cursor.getInt(cursor.getColumnIndexOrThrow("bottomfield"));
            format.height_face = cursor.getInt(cursor.getColumnIndexOrThrow("face"));
            format.height_head = cursor.getInt(cursor.getColumnIndexOrThrow("head"));
            format.type_corner = cursor.getInt(cursor.getColumnIndexOrThrow("corner"));
            format.size_corner = cursor.getInt(cursor.getColumnIndexOrThrow("sizecorner"));
            count_printshot = cursor.getInt(cursor.getColumnIndexOrThrow("count"));

            format.gray = gray;
        } else {
            format = new FormatStructure();
            format.setDefaultValue();
        }
        //обновляем
        editWidth.setText(String.valueOf(format.width));
        editHeight.setText(String.valueOf(format.height));
        editTopfield.setText(String.valueOf(format.top_margin));
        editBottomfield.setText(String.valueOf(format.bottom_margin));
        editHead.setText(String.valueOf(format.height_head));
        editFace.setText(String.valueOf(format.height_face));
        editSizeCorner.setText(String.valueOf(format.size_corner));

        checkboxGray.setChecked(format.gray);
        // Spinner selections made here fire onItemSelected later, and that call is processed
        // normally only if the flag has been cleared by then.
        spinnerMarking.setSelection(format.type_marking);
        spinnerCorner.setSelection(format.type_corner);

        updateDataFormat = false;
    }

    /**
     * Applies parameters supplied from outside without calling changeParamShot, so the listener is
     * not told about values it supplied itself.
     */
    public void updateFormat(ParamShotStructure paramShotStructure) {
        updateDataFormat = true;

        format.type_marking = paramShotStructure.marking;
        format.width = paramShotStructure.width;
        format.height = paramShotStructure.height;
        format.top_margin = paramShotStructure.topField;
        format.bottom_margin = paramShotStructure.bottomField;
        format.height_face = paramShotStructure.sizeFace;
        format.height_head = paramShotStructure.sizeHead;
        format.type_corner = paramShotStructure.corner;
        format.size_corner = paramShotStructure.sizeCorner;
        format.gray = paramShotStructure.grayscale;

        spinnerMarking.setSelection(format.type_marking);
        spinnerCorner.setSelection(format.type_corner);
        editWidth.setText(String.valueOf(format.width));
        editHeight.setText(String.valueOf(format.height));
        editTopfield.setText(String.valueOf(format.top_margin));
        editBottomfield.setText(String.valueOf(format.bottom_margin));
        editFace.setText(String.valueOf(format.height_face));
        editHead.setText(String.valueOf(format.height_head));
        editSizeCorner.setText(String.valueOf(format.size_corner));
        checkboxGray.setChecked(format.gray);

        // These calls enable or disable fields to match the new marking and corner, and they also
        // clear updateDataFormat on exit.
        changeMarking(format.type_marking);
        changeCorner(format.type_corner);

        updateDataFormat = false;
    }

    /**
     * Call after format_bd has changed. If the selected _id is still visible, its new values are
     * reloaded and its new position is found. Otherwise the same position is kept, or the last row
     * if the list got shorter. Example: with position 4 selected and 3 visible rows left, the last
     * row (position 2) is chosen and its _id becomes the selection. If no rows are visible, the
     * id, name and values are left unchanged.
     */
    public void updateSpinnerFormat() {
        boolean updated = false;
        // The filter is built by string concatenation, so it relies on id_selectedFormat being an
        // int.
        String sel = "hide=0 and _id =" + id_selectedFormat;

        // Overwrites the field while spinAdapter still holds the previous cursor; that one is
        // closed when swapCursor returns it below.
        cursor = mDb.query("format_bd", null, sel, null,
                null, null, "_id");
        //попробовать найти элемент с прежним id
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            //обновляем данные формата из БД
            updateFormat(index_selectedFormat);
            changeParamShot();
            updated = true;
        }
        //обновляем данные курсора
        cursor.close();
        cursor = mDb.query("format_bd", null, "hide = 0"
                , null, null, null, "_id");
        if (updated) {
            // A linear scan over the visible rows is what turns the kept _id back into a spinner
            // position.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("_id")) == id_selectedFormat) {
                    index_selectedFormat = cursor.getPosition();
                    break;
                }
            }
        }

        if (!updated && cursor.getCount() > 0) { //запись не обновлена
            if (index_selectedFormat < cursor.getCount()) {
                cursor.moveToPosition(index_selectedFormat);
            } else {
                cursor.moveToLast();
                index_selectedFormat = cursor.getCount() - 1;
            }
            //новый ID формата под курсором
            id_selectedFormat = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            updateFormat(index_selectedFormat);
            //перезаполнить модель формата
            changeParamShot();
        }

        //обновление спинера
        Cursor oldCursor = spinAdapter.swapCursor(cursor);
        if (oldCursor != null) oldCursor.close();
        spinAdapter.notifyDataSetChanged();
        // Selecting from code does not raise changedFormat, so this selection does not reload the
        // row a second time.
        spinnerFormat.setSelection(index_selectedFormat);
    }

    /**
     * Implemented by the host to react to the expand icon in portrait layout.
     */
    public interface OnVisiblePanelParamListener {
        void onVisiblePanelParam();
    }

    /**
     * Receives each newly built set of parameters after a user edit, a format choice or a database
     * refresh.
     */
    public interface OnChangeParamFormatListener {
        void onChangeParamFormat(ParamShotStructure param);
    }
}
