/*
 * Final step of the read chain, holding the status computed by ContentDownloadContinuation. With
 * status 0 the chain succeeds with the previous task's result. Any other value becomes a
 * GdriveException with that code, which ReadCompleteListener passes to handleError; for example,
 * -14 shows the cannot-read message.
 */
package com.valtavik.library.common.games;

import com.valtavik.library.common.gdrive.GdriveException;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

final class ContentWriteResultContinuation implements Continuation<Void, Task<Void>> {
    final int resultCode;
    final ContentDownloadContinuation owner;

    ContentWriteResultContinuation(ContentDownloadContinuation owner, int resultCode) {
        this.owner = owner;
        this.resultCode = resultCode;
    }

    @Override
    public Task<Void> then(Task<Void> task) {
        // Fail the task unless the read status given at construction is a success.
        return resultCode == 0 ?
                Tasks.forResult(task.getResult())
                : Tasks.forException(new GdriveException(resultCode));
    }

}
