/*
 * Posts the given endpoint name and parameter string through DataService.post on a background
 * thread and ignores the reply; the callbacks do nothing.
 */
package com.melrevio.taxi133shaherkord;

import android.os.AsyncTask;

class UpTask extends AsyncTask<Void, String, Void> {
    String sFile,sParams;

    public UpTask(String f,String p) {
        sFile=f;
        sParams=p;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DataService.post(sFile, sParams,0);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

    }

    @Override
    protected void onProgressUpdate(String... values) {

    }

}
