package com.bridania.master.modelcore.dataset;

/**
 * Data that a screen loads as a whole.
 */
public interface DataSet {

    /**
     * Loads a data set for ModelCore.requestDataSet and receives it when ready.
     */
    interface DataSetLoader {
        /**
         * Runs off the main thread.
         */
        DataSet load();

        void process(DataSet dataSet, Object object);

        DataSet reload(DataSet dataSet);

        /**
         * Runs on the main thread with what load returned.
         */
        void onReady(DataSet dataSet);
    }
}
