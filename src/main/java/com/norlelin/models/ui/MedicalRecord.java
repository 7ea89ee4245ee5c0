/*
 * Immutable pair of a document name and a path, both set once by the constructor.
 */
package com.norlelin.models.ui;

public class MedicalRecord {

    private String docName;
    private String path;

    public MedicalRecord(String docName, String path) {
        this.docName = docName;
        this.path = path;
    }

    public String getDocName() {
        return docName;
    }

    public String getPath() {
        return path;
    }
}
