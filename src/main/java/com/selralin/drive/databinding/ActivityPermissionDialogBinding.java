/*
 * Binds the activity_permission_dialog layout to typed fields. inflate builds the view tree,
 * optionally adds it to a parent, and passes the root to bind. bind looks up ten child views by ID
 * in a fixed order and stops at the first one that is absent, reporting it by resource name. Only
 * when every lookup succeeds does it construct the binding, whose final fields are then set once.
 * getRoot returns the root, which must be a ConstraintLayout.
 */
package com.selralin.drive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.selralin.drive.R;

public final class ActivityPermissionDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonAccept;

  @NonNull
  public final AppCompatButton buttonNext;

  @NonNull
  public final AppCompatButton buttonSkip;

  @NonNull
  public final ConstraintLayout constraintLayoutBackgroundPermissionFirstScreen;

  @NonNull
  public final ConstraintLayout constraintLayoutBackgroundPermissionSecondScreen;

  @NonNull
  public final Guideline guidelineMapVertical;

  @NonNull
  public final AppCompatImageView imageViewCarMountains;

  @NonNull
  public final AppCompatImageView imageViewMap;

  @NonNull
  public final AppCompatTextView textViewAccessVehicleDataAndManage;

  @NonNull
  public final AppCompatTextView textViewLocation;

  /**
   * The constructor is private, so bind is the only way to create an instance, and it passes only
   * views it has already checked for null.
   */
  private ActivityPermissionDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonAccept, @NonNull AppCompatButton buttonNext,
      @NonNull AppCompatButton buttonSkip,
      @NonNull ConstraintLayout constraintLayoutBackgroundPermissionFirstScreen,
      @NonNull ConstraintLayout constraintLayoutBackgroundPermissionSecondScreen,
      @NonNull Guideline guidelineMapVertical, @NonNull AppCompatImageView imageViewCarMountains,
      @NonNull AppCompatImageView imageViewMap,
      @NonNull AppCompatTextView textViewAccessVehicleDataAndManage,
      @NonNull AppCompatTextView textViewLocation) {
    this.rootView = rootView;
    this.buttonAccept = buttonAccept;
    this.buttonNext = buttonNext;
    this.buttonSkip = buttonSkip;
    this.constraintLayoutBackgroundPermissionFirstScreen = constraintLayoutBackgroundPermissionFirstScreen;
    this.constraintLayoutBackgroundPermissionSecondScreen = constraintLayoutBackgroundPermissionSecondScreen;
    this.guidelineMapVertical = guidelineMapVertical;
    this.imageViewCarMountains = imageViewCarMountains;
    this.imageViewMap = imageViewMap;
    this.textViewAccessVehicleDataAndManage = textViewAccessVehicleDataAndManage;
    this.textViewLocation = textViewLocation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned tree is detached and the caller must add getRoot to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater. A non-null parent with attachToParent false still
    // supplies layout parameters for the root.
    View root = inflater.inflate(R.layout.activity_permission_dialog, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionDialogBinding bind(@NonNull View rootView) {
    // Tracks the ID of the view looked up last, so a missing one can be reported by name.
    int id;
    // Each step stores the ID before its lookup, so breaking out of this labeled block leaves id
    // naming the first view not found. For example, if button_accept and button_next exist but
    // button_skip does not, id holds R.id.button_skip when control reaches the error path.
    missingId: {
      id = R.id.button_accept;
      // findViewById searches rootView and its descendants. The result type is inferred from the
      // assignment, so a view of a different class under this ID fails with a ClassCastException.
      AppCompatButton buttonAccept = rootView.findViewById(R.id.button_accept);
      if (buttonAccept == null) {
        break missingId;
      }

      id = R.id.button_next;
      AppCompatButton buttonNext = rootView.findViewById(R.id.button_next);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.button_skip;
      AppCompatButton buttonSkip = rootView.findViewById(R.id.button_skip);
      if (buttonSkip == null) {
        break missingId;
      }

      id = R.id.constraint_layout_background_permission_first_screen;
      ConstraintLayout constraintLayoutBackgroundPermissionFirstScreen = rootView.findViewById(R.id.constraint_layout_background_permission_first_screen);
      if (constraintLayoutBackgroundPermissionFirstScreen == null) {
        break missingId;
      }

      id = R.id.constraint_layout_background_permission_second_screen;
      ConstraintLayout constraintLayoutBackgroundPermissionSecondScreen = rootView.findViewById(R.id.constraint_layout_background_permission_second_screen);
      if (constraintLayoutBackgroundPermissionSecondScreen == null) {
        break missingId;
      }

      id = R.id.guideline_map_vertical;
      Guideline guidelineMapVertical = rootView.findViewById(R.id.guideline_map_vertical);
      if (guidelineMapVertical == null) {
        break missingId;
      }

      id = R.id.image_view_car_mountains;
      AppCompatImageView imageViewCarMountains = rootView.findViewById(R.id.image_view_car_mountains);
      if (imageViewCarMountains == null) {
        break missingId;
      }

      id = R.id.image_view_map;
      AppCompatImageView imageViewMap = rootView.findViewById(R.id.image_view_map);
      if (imageViewMap == null) {
        break missingId;
      }

      id = R.id.text_view_access_vehicle_data_and_manage;
      AppCompatTextView textViewAccessVehicleDataAndManage = rootView.findViewById(R.id.text_view_access_vehicle_data_and_manage);
      if (textViewAccessVehicleDataAndManage == null) {
        break missingId;
      }

      id = R.id.text_view_location;
      AppCompatTextView textViewLocation = rootView.findViewById(R.id.text_view_location);
      if (textViewLocation == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded.
      return new ActivityPermissionDialogBinding((ConstraintLayout) rootView, buttonAccept,
          buttonNext, buttonSkip, constraintLayoutBackgroundPermissionFirstScreen,
          constraintLayoutBackgroundPermissionSecondScreen, guidelineMapVertical,
          imageViewCarMountains, imageViewMap, textViewAccessVehicleDataAndManage,
          textViewLocation);
    }
    // Converts the numeric ID into its full package:type/entry resource name, so the message names
    // the view, for example one ending in id/text_view_location.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported by throwing rather than by returning a partial binding, so
    // callers never see a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
