/*
 * Runs the Play in-app review flow on the UI thread and reports its end to native code. start
 * requests review info and launches the review flow when that request succeeds. It calls
 * nativeComplete once the launch finishes or the request fails, so each start whose tasks complete
 * yields one native callback.
 */
package com.selvotro.google;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GoogleInAppReview
{
    private final Cocos2dxActivity activity;
    /**
     * Created lazily on the first start and reused by later calls.
     */
    private ReviewManager manager;

    GoogleInAppReview(Cocos2dxActivity activity)
    {
        this.activity = activity;
    }

    public void start()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (manager == null)
                    manager = ReviewManagerFactory.create(activity);

                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
                {
                    @Override
                    public void onComplete(Task<ReviewInfo> task)
                    {
                        if (task.isSuccessful())
                        {
                            ReviewInfo reviewInfo = task.getResult();
                            // The outcome of the launch task is not inspected, so any completion,
                            // success or failure, ends in the same native callback.
                            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                            flow.addOnCompleteListener(new OnCompleteListener<Void>()
                            {
                                @Override
                                public void onComplete(Task<Void> task)
                                {
                                    nativeComplete();
                                }
                            });
                        }
                        else
                        {
                            // A failed request skips the launch but still signals completion, so
                            // native code hears back on this path too.
                            nativeComplete();
                        }
                    }
                });
            }
        });
    }

    private static native void nativeComplete();
}
