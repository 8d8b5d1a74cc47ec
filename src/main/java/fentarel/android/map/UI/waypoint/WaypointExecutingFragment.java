/*
 * Runs the screen shown while a waypoint task executes. It takes task and UI-state view models
 * from the fragment tagged "waypoint_container", and the map view model from the activity.
 * Observers on the task's back data update the remaining-count text, the distance text, the
 * direction icon, the map centering and the progress button, and replace this fragment once the
 * task state becomes 0. The progress and exit buttons send commands through
 * WaypointCommandAdapter's IWaypointCommand, setting command state 1 before each call and posting
 * 2 or 3 with its result. A settings container slides by fold state and switches between two
 * widths by background type, and a camera-pane view in the activity moves in step with it.
 */
package fentarel.android.map.UI.waypoint;

import android.animation.ValueAnimator;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fentarel.android.map.R;
import fentarel.android.map.sdk.IMap;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.waypoint.IWaypointCommand;
import fentarel.android.map.waypoint.WaypointCommandAdapter;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;

public class WaypointExecutingFragment extends Fragment {

   /**
    * View models shared with the other fragments that get theirs from the same parent fragment, so
    * state written here is seen there.
    */
   WaypointTaskViewModel waypointTaskViewModel;
   WaypointUIStateViewModel waypointUIStateViewModel;
   MapViewModel mapViewModel;

   /**
    * Created on first use and then restarted; their start and end widths are fixed when they are
    * built.
    */
   ValueAnimator extraWidthAnimator;
   ValueAnimator restoreWidthAnimator;
   View unfoldSettingContainer;
   /**
    * Both are read from dimension resources in handleFoldButton, which must run before any
    * observer or animator uses them.
    */
   int unfoldWidth;
   int unfoldExtraWidth;

   View cameraPaneBackground;
   /**
    * Static, so the id is shared by every instance and must be set before onViewCreated, where the
    * view is looked up in the activity.
    */
   static int cameraPaneBackgroundId;

   @Override public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The view models are scoped to this tagged parent fragment rather than to this fragment, so
      // they outlive this screen.
      Fragment parentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("waypoint_container");
      waypointTaskViewModel = ViewModelProviders.of(parentFragment).get(WaypointTaskViewModel.class);
      waypointUIStateViewModel = ViewModelProviders.of(parentFragment).get(WaypointUIStateViewModel.class);
      // Marks the executing UI as current in the shared state as soon as the fragment is created.
      waypointUIStateViewModel.getWhichUILiveData().setValue(WaypointUIStateViewModel.UI_WAYPOINT_EXECUTING);
      mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
   }

   @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
         @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_waypoint_executing, container, false);
   }

   /**
    * handleFoldButton has to come before handleExtraWidth, because it sets unfoldSettingContainer
    * and the two widths that the background observer and the animators read.
    */
   @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      handleTaskName(view);
      handleFoldButton(view);
      handleProgressButton(view);
      handleExitButton(view);
      handleTaskBackData(view);
      handleExtraWidth(view);
   }

   /**
    * Gives the id of a view in the activity layout that handleExtraWidth looks up; if no view has
    * that id, the pane lookup yields null and every pane update is skipped.
    */
   public static void setCameraPaneBackground(int resid) {
      cameraPaneBackgroundId = resid;
   }

   private void handleExtraWidth(View view) {
      cameraPaneBackground = getActivity().findViewById(cameraPaneBackgroundId);
      waypointUIStateViewModel.getBackgroundTypeLiveData().observe(this, new Observer<Integer>() {
         @Override public void onChanged(@Nullable Integer background) {
            if (background == null) return;
            // Only Boolean.TRUE counts as unfolded; a null fold state is treated as folded.
            boolean isOn = Boolean.valueOf(true).equals(waypointUIStateViewModel.getFoldStateLiveData().getValue());
            boolean isExtraWidthNeed = background == 1;
            ViewGroup.LayoutParams unfoldContainerLayoutParams = unfoldSettingContainer.getLayoutParams();
            // When unfolded the width changes at once, with no animation, and the container's
            // translation is set to the same width.
            if (isOn) {
               unfoldContainerLayoutParams.width = isExtraWidthNeed ? unfoldExtraWidth : unfoldWidth;
               unfoldSettingContainer.requestLayout();
               unfoldSettingContainer.setTranslationX(isExtraWidthNeed ? unfoldExtraWidth : unfoldWidth);
               if (cameraPaneBackground != null) {
                  // With widths of 200 and 300 px, the pane is shifted by 100 px whichever
                  // background is chosen.
                  int translation = unfoldExtraWidth - unfoldWidth;
                  cameraPaneBackground.setTranslationX(translation);
               }
            } else {
               // The widen animation is skipped when the container is already at the extra width,
               // but the restore branch has no such check and always runs from unfoldExtraWidth
               // down to unfoldWidth.
               if (isExtraWidthNeed && unfoldContainerLayoutParams.width != unfoldExtraWidth) {
                  animateExtraWidth();
               } else if (!isExtraWidthNeed) {
                  animateRestoreWidth();
               }
            }
         }
      });
   }

   @Override public void onDestroyView() {
      if (cameraPaneBackground != null) {
         // Fades the pane out, then puts it back at the extra-minus-normal offset with full alpha,
         // so the pane is left in that state after this view is gone.
         cameraPaneBackground.animate().alpha(0).withEndAction(new Runnable() {
            @Override public void run() {
               cameraPaneBackground.setTranslationX(unfoldExtraWidth - unfoldWidth);
               cameraPaneBackground.setAlpha(1);
            }
         }).start();
      }
      super.onDestroyView();
   }

   /**
    * Every frame sets the container width and moves the pane by extra minus current width. With
    * 200 and 300 px, a frame at 250 gives a pane offset of 50, ending at 0 when fully widened.
    */
   private void animateExtraWidth() {
      if (extraWidthAnimator == null) {
         extraWidthAnimator = ValueAnimator.ofInt(unfoldWidth, unfoldExtraWidth);
         extraWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
               int width = (int) animation.getAnimatedValue();
               unfoldSettingContainer.getLayoutParams().width = width;
               unfoldSettingContainer.requestLayout();
               if (cameraPaneBackground != null) {
                  int translation = unfoldExtraWidth - width;
                  cameraPaneBackground.setTranslationX(translation);
               }
            }
         });
      }
      extraWidthAnimator.start();
   }

   /**
    * The reverse of animateExtraWidth: the width shrinks from extra to normal, so the pane offset
    * grows from 0 to the width difference.
    */
   private void animateRestoreWidth() {
      if (restoreWidthAnimator == null) {
         restoreWidthAnimator = ValueAnimator.ofInt(unfoldExtraWidth, unfoldWidth);
         restoreWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
               int width = (int) animation.getAnimatedValue();
               unfoldSettingContainer.getLayoutParams().width = width;
               unfoldSettingContainer.requestLayout();
               if (cameraPaneBackground != null) {
                  int translation = unfoldExtraWidth - width;
                  cameraPaneBackground.setTranslationX(translation);
               }
            }
         });
      }
      restoreWidthAnimator.start();
   }

   private void handleTaskBackData(View view) {
      final TextView remainNumText = view.findViewById(R.id.remain_waypoint_num_text);
      final TextView remainDistanceText = view.findViewById(R.id.remain_waypoint_distance_text);
      final ImageView directionImage = view.findViewById(R.id.waypoint_direction_image);
      waypointTaskViewModel.getBackDataRemainNumLiveData().observe(this, new Observer<Integer>() {
         @Override public void onChanged(@Nullable Integer remainNum) {
            if (remainNum == null) return;
            // The map is centered on index remainNum - 1 even when the direction is not known yet
            // and the text below is left unchanged.
            centerWaypoint(remainNum - 1);
            Integer direction = waypointTaskViewModel.getBackDataDirectionLiveData().getValue();
            if (direction == null) return;
            int pointListSize = waypointTaskViewModel.getWaypointList().size();
            // Direction 0 shows how many points are done, counted from the list size: with 10
            // points and remainNum 3 it shows 7. Any other direction shows remainNum - 1, here 2.
            if (direction == 0) {
               remainNumText.setText("" + (pointListSize - remainNum));
            } else {
               remainNumText.setText("" + (remainNum - 1));
            }
         }
      });
      waypointTaskViewModel.getBackDataRemainDistanceLiveData().observe(this, new Observer<Float>() {
         @Override public void onChanged(@Nullable Float remainDist) {
            remainDistanceText.setText("" + remainDist.intValue());
         }
      });
      waypointTaskViewModel.getBackDataDirectionLiveData().observe(this, new Observer<Integer>() {
         @Override public void onChanged(@Nullable Integer direction) {
            // A null or any non-zero direction counts as not ascending and selects drawable level
            // 1.
            boolean isAscend = Integer.valueOf(0).equals(direction);
            Drawable drawable = directionImage.getDrawable();
            drawable.setLevel(isAscend ? 0 : 1);
         }
      });
      waypointTaskViewModel.getBackDataTaskStateLiveData().observe(this, new Observer<Integer>() {
         @Override public void onChanged(@Nullable Integer missionState) {
            // Task state 0 swaps this fragment for WaypointMapMarkFragment in the
            // waypoint_container view.
            if (Integer.valueOf(0).equals(missionState)) {
               Fragment curFragment = WaypointExecutingFragment.this;
               getFragmentManager().beginTransaction().remove(curFragment)
                     .add(R.id.waypoint_container, new WaypointMapMarkFragment()).commit();
            }
         }
      });
      // Called after all observers are attached, so back data that the command layer pushes into
      // the view model reaches them.
      WaypointCommandAdapter.getIWaypointCommand().listenWaypointTaskBackData(waypointTaskViewModel);
   }

   /**
    * Does nothing while the map LiveData has no value.
    */
   private void centerWaypoint(int index) {
      IMap iMap = mapViewModel.getMapLiveData().getValue();
      if (iMap != null) {
         iMap.getIAdvance().getMapWaypointFunction(waypointTaskViewModel).centerWaypoint(index);
      }
   }

   private void handleExitButton(View view) {
      View exitButton = view.findViewById(R.id.exit_button);
      exitButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // Set synchronously before the call; the results below use postValue, which may be
            // called from any thread.
            waypointUIStateViewModel.getCommandStateLiveData().setValue(1);
            WaypointCommandAdapter.getIWaypointCommand().exitWaypointMode(new IWaypointCommand.Callback<Boolean>() {
               @Override public void onResult(Boolean result) {
                  if (Boolean.valueOf(true).equals(result)) {
                     if (getFragmentManager() != null) {
                        FragmentManager fragmentManager = getFragmentManager();
                        // These callbacks unregister themselves when this fragment is detached
                        // from the manager; the false argument keeps them off child fragment
                        // managers.
                        FragmentManager.FragmentLifecycleCallbacks callbacks =
                              new FragmentManager.FragmentLifecycleCallbacks() {
                                 @Override public void onFragmentDetached(@NonNull FragmentManager fm,
                                       @NonNull Fragment f) {
                                    if (f == WaypointExecutingFragment.this) {
                                       fm.unregisterFragmentLifecycleCallbacks(this);
                                    }
                                 }
                              };
                        fragmentManager.registerFragmentLifecycleCallbacks(callbacks, false);
                     }
                     // Posts 2 whether or not the fragment manager was still available.
                     waypointUIStateViewModel.getCommandStateLiveData().postValue(2);
                  } else {
                     waypointUIStateViewModel.getCommandStateLiveData().postValue(3);
                  }
               }
            });
         }
      });
   }

   private void handleProgressButton(View view) {
      final Button progressButton = view.findViewById(R.id.progress_button);
      // When the task state becomes 1, the button shows wait-back for direction 0 and wait-start
      // otherwise; nothing happens until a direction is known.
      waypointTaskViewModel.getBackDataTaskStateLiveData().observe(this, new Observer<Integer>() {
         @Override public void onChanged(@Nullable Integer missionState) {
            if (!Integer.valueOf(1).equals(missionState)) return;
            Integer direction = waypointTaskViewModel.getBackDataDirectionLiveData().getValue();
            if (direction == null) return;
            waypointUIStateViewModel.getProgressButtonStateLiveData()
                  .setValue(direction == 0 ? WaypointUIStateViewModel.PROGRESS_STATE_WAIT_BACK : WaypointUIStateViewModel.PROGRESS_STATE_WAIT_START);
         }
      });
      waypointUIStateViewModel.getProgressButtonStateLiveData().observe(this, new Observer<Integer>() {
         @Override public void onChanged(@Nullable Integer progressState) {
            if (progressState == null) return;
            // Each state sets only a title; any other value keeps the current text but still sets
            // the drawable level.
            if (progressState == WaypointUIStateViewModel.PROGRESS_STATE_WAIT_START) {
               progressButton.setText(R.string.drone_waypoint_execute_waypoint_button_title);
            } else if (progressState == WaypointUIStateViewModel.PROGRESS_STATE_WAIT_PAUSE) {
               progressButton.setText(R.string.drone_waypoint_execute_pause_title);
            } else if (progressState == WaypointUIStateViewModel.PROGRESS_STATE_WAIT_BACK) {
               progressButton.setText(R.string.drone_waypoint_execute_return_title);
            }
            Drawable[] drawables = progressButton.getCompoundDrawables();
            if (drawables.length > 0) {
               Drawable resDrawable = drawables[0];
               // The drawable level stores the progress state, and the click handler picks its
               // command from that level (0 start, 1 pause, 2 back), so this line decides what the
               // next click sends.
               resDrawable.setLevel(progressState);
            }
         }
      });
      progressButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // One callback is shared by the start, pause and back commands. On success it moves
            // the button to its next state, and on failure it posts command state 3.
            final IWaypointCommand.Callback<Boolean> callback = new IWaypointCommand.Callback<Boolean>() {
               @Override public void onResult(Boolean aBoolean) {
                  if (Boolean.valueOf(true).equals(aBoolean)) {
                     waypointUIStateViewModel.getCommandStateLiveData().postValue(2);
                     Integer progressButtonState = waypointUIStateViewModel.getProgressButtonStateLiveData().getValue();
                     if (progressButtonState == null) return;
                     // After a successful start or back the button offers pause. After a pause it
                     // offers start when the direction is 0 and back otherwise.
                     if (progressButtonState == WaypointUIStateViewModel.PROGRESS_STATE_WAIT_START || progressButtonState == WaypointUIStateViewModel.PROGRESS_STATE_WAIT_BACK) {
                        waypointUIStateViewModel.getProgressButtonStateLiveData().postValue(WaypointUIStateViewModel.PROGRESS_STATE_WAIT_PAUSE);
                     } else {
                        Integer direction = waypointTaskViewModel.getBackDataDirectionLiveData().getValue();
                        int nextState;
                        if (Integer.valueOf(0).equals(direction)) {
                           nextState = WaypointUIStateViewModel.PROGRESS_STATE_WAIT_START;
                        } else {
                           nextState = WaypointUIStateViewModel.PROGRESS_STATE_WAIT_BACK;
                        }
                        waypointUIStateViewModel.getProgressButtonStateLiveData().postValue(nextState);
                     }
                  } else {
                     waypointUIStateViewModel.getCommandStateLiveData().postValue(3);
                  }
               }
            };
            waypointUIStateViewModel.getCommandStateLiveData().setValue(1);
            Drawable[] drawables = progressButton.getCompoundDrawables();
            // Without a compound drawable there is no level to read, so no command is sent.
            if (drawables.length <= 0) return;
            Drawable resDrawable = drawables[0];
            if (resDrawable.getLevel() == 0) {
               if (uploadFinish()) {
                  // The second argument is true only when the task has at least one POI.
                  WaypointCommandAdapter.getIWaypointCommand()
                        .startWaypointTask(callback, !waypointTaskViewModel.getPOIList().isEmpty());
               } else {
                  // Uploads all points from the task view model first and starts the task only if
                  // the upload reports true, using the same shared callback.
                  WaypointCommandAdapter.getIWaypointCommand()
                        .uploadAllPoints(new IWaypointCommand.Callback<Boolean>() {
                           @Override public void onResult(Boolean aBoolean) {
                              if (Boolean.valueOf(true).equals(aBoolean)) {
                                 WaypointCommandAdapter.getIWaypointCommand()
                                       .startWaypointTask(callback, !waypointTaskViewModel.getPOIList().isEmpty());
                              } else {
                                 waypointUIStateViewModel.getCommandStateLiveData().postValue(3);
                              }
                           }
                        }, waypointTaskViewModel);
               }
            } else if (resDrawable.getLevel() == 1) {
               WaypointCommandAdapter.getIWaypointCommand().pauseWaypointTask(callback);
            } else if (resDrawable.getLevel() == 2) {
               WaypointCommandAdapter.getIWaypointCommand().backWaypointTask(callback);
            }
         }
      });
   }

   private boolean uploadFinish() {
      // Upload completion is not checked; always reported as finished.
      return true;
   }

   private void handleFoldButton(View view) {
      unfoldSettingContainer = view.findViewById(R.id.unfold_setting_container);
      unfoldWidth = getResources().getDimensionPixelSize(R.dimen.waypoint_setting_container_width_1);
      unfoldExtraWidth = getResources().getDimensionPixelSize(R.dimen.waypoint_setting_container_width_2);
      waypointUIStateViewModel.getFoldStateLiveData().observe(this, new Observer<Boolean>() {
         // Fixed when the observer is built, after the widths are read just above, so it is the
         // pane's maximum offset.
         int paneWidth = unfoldExtraWidth - unfoldWidth;
         boolean extra;
         ValueAnimator valueAnimator;

         @Override public void onChanged(@Nullable Boolean isOn) {
            if (isOn == null) return;
            // Read again on every fold change; the animator's listener reads this field, so it
            // follows the latest background type.
            extra =
                  Integer.valueOf(1).equals(waypointUIStateViewModel.getBackgroundTypeLiveData().getValue());
            int width = extra ? unfoldExtraWidth : unfoldWidth;
            // The animator is created once, and its end values are reset on each change below: 0
            // to width when opening, width to 0 when closing.
            if (valueAnimator == null) {
               valueAnimator = ValueAnimator.ofInt(isOn ? 0 : width, isOn ? width : 0);
               valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override public void onAnimationUpdate(ValueAnimator animation) {
                     int value = (int) animation.getAnimatedValue();
                     unfoldSettingContainer.setTranslationX(value);
                     if (extra && cameraPaneBackground != null) {
                        // The pane moves with the container but stops at paneWidth. With 200 and
                        // 300 px and extra on, it follows the animation up to 100 and then stays
                        // there.
                        if (value <= paneWidth) {
                           cameraPaneBackground.setTranslationX(value);
                        } else {
                           cameraPaneBackground.setTranslationX(paneWidth);
                        }
                     }
                  }
               });
            }
            valueAnimator.setIntValues(isOn ? 0 : width, !isOn ? 0 : width);
            valueAnimator.start();
         }
      });
      View foldButton = view.findViewById(R.id.fold_button);
      foldButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            MutableLiveData<Boolean> liveData = waypointUIStateViewModel.getFoldStateLiveData();
            // A null fold state is read as folded.
            boolean isOn = liveData.getValue() == null ? false : liveData.getValue();
            // A click only ever sets true; when the container is already unfolded it does nothing.
            if (!isOn) {
               liveData.setValue(true);
            }
         }
      });
   }

   private void handleTaskName(View view) {
      TextView textView = view.findViewById(R.id.textView);
      // The name is read once when the view is created and is not observed, so a later change to
      // it is not shown.
      String name = waypointTaskViewModel.getTaskNameLiveData().getValue();
      textView.setText(name);
   }
}
