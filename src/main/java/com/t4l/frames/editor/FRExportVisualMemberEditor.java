/*
 * Export editor whose default save location is the directory named by
 * SystemConfiguration.mydocuments; everything else comes from ExportVisualMemberEditor.
 */
package com.t4l.frames.editor;

import com.t4l.SystemConfiguration;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ExportVisualMemberEditor;

import java.io.File;

public class FRExportVisualMemberEditor extends ExportVisualMemberEditor {

    
    /** Creates a new instance of FRExportVisualMemberEditor */
    public FRExportVisualMemberEditor(SelectionModel selection, DocumentManager docManager, String menuNameKey)
    {
        super(selection,docManager,menuNameKey);
    }
   
    public File getDefaultSaveDirectory()
    {
        return new File(SystemConfiguration.mydocuments);
    }


}
