// Stand-in for Google Play services' Mobile Vision com.google.android.gms.vision.Detector, not the real
// library: finds items in each picture the camera stand-in takes and hands them to the processor.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private final Object processorLock = new Object();
    private Processor<T> processor;

    // picture is null when the camera sees nothing.
    protected abstract SparseArray<T> detect(Bitmap picture);

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null) {
                this.processor.release();
            }
            this.processor = processor;
        }
    }

    public boolean isOperational() {
        return true;
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    void receiveFrame(Bitmap picture) {
        Processor<T> currentProcessor;
        synchronized (processorLock) {
            currentProcessor = processor;
        }
        if (currentProcessor != null) {
            currentProcessor.receiveDetections(new Detections<>(detect(picture)));
        }
    }
}
