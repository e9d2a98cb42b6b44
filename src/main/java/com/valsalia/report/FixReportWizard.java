/*
 * Guides the user through three steps for building a Fix Report from an Excel template: choosing
 * files, editing the definition XML, and editing the report in a designer. The anonymous panels
 * share the outer fields mode, definitionFile, templateFile and reportFile. The first panel's
 * verify checks the chosen paths and stores them, and the later panels read them when activated.
 * In mode 0 the designer gets a new report bound to the template, and in mode 1 it gets a report
 * parsed from an existing .frxml file. Entering the last step can also set ReportHelper's static
 * default connection from defaultConnectionKey.
 */
package com.valsalia.report;

import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.icon.Icon16;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.FileUtils;
import com.valsalia.swingui.GridBagPane;
import com.valsalia.swingui.ToolBarButton;
import com.valsalia.swingui.Wizard;
import com.valsalia.swingui.WizardPanel;
import com.valsalia.util.Settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class FixReportWizard extends Wizard {
    
    // This Variable guides the User in the process
    // If 0 then a new File is created
    // If 1 then an existing File is edited
    public int mode = 0;
    
    /**
     * Looked up in ETLConnectionMap each time the report step is activated; an unknown key leaves
     * ReportHelper.defaultConnection unchanged.
     */
    public String defaultConnectionKey ;

    // The File describing the Content if the Fix Report
    public File definitionFile = Settings.getStandardConfigFile("report/FixReportDefinitions.xml");
    
    // The Excel Template File which is used as the Layout and Style of the Report
    public File templateFile = null;
    
    // The complete Fix Report XML File which contains more Information about the
    // individual Cells, their Styles, and the Data to be filled into them
    public File reportFile = null;
    
    /**
     * The panel fields are declared further down, but Java runs field initializers before this
     * body, so the three panels already exist when added; the add order sets the step order:
     * files, definition, report.
     */
    public FixReportWizard(Window owner, String title, String defaultConnectionKey) {
        super(owner, title);
        this.defaultConnectionKey = defaultConnectionKey;
        add(filePanel);
        add(definitionPanel);
        add(reportPanel);
        this.setPreferredSize(new Dimension(640,480));
        // If the definitionFile does not exist, then write a default File
        if (!definitionFile.exists()) {
            // When the standard definition file is missing, the bundled default is copied from the
            // classpath so the file panel's default path and the definition editor have a file to
            // open. Failures are only logged, and construction continues.
            InputStream is = ClassLoader.getSystemResourceAsStream("com/valsalia/report/FixReportDefinitions.xml");
            // Both streams are closed by try-with-resources, the input stream being declared
            // outside and reused as a resource.
            try (is; java.io.FileOutputStream os = new java.io.FileOutputStream(definitionFile)) {
                org.apache.commons.io.IOUtils.copy(is, os);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(FixReportWizard.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(FixReportWizard.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * All four hooks are empty. The definition is written when its step is left, and the report is
     * saved in the report step's verify.
     */
    @Override
    public void save() throws Exception {
    }

    @Override
    public void delete() throws Exception {
    }

    @Override
    public void approve() throws Exception {
    }

    @Override
    public void reject() throws Exception {
    }
    
    //
    // File Panel
    //
    private WizardPanel filePanel = new WizardPanel() {

        // Create mode: the path field is labelled as the definition file and the template row is
        // shown, since only mode 0 validates a template.
        Action newFileAction = new AbstractAction("Create new Report", Icon16.DOCUMENT_NEW) {

            @Override
            public void actionPerformed(ActionEvent e) {
                mode = 0;
                definitionLabel.setText("Definition File:");
                templateLabel.setVisible(true);
                templateField.setVisible(true);
                templateButton.setVisible(true);
            }
        };

        // Edit mode reuses the same path field for the report file and hides the template row,
        // which verify ignores in mode 1.
        Action editFileAction = new AbstractAction("Edit existing Report", Icon16.DOCUMENT_OPEN) {

            @Override
            public void actionPerformed(ActionEvent e) {
                mode = 1;
                definitionLabel.setText("Report File:");
                templateLabel.setVisible(false);
                templateField.setVisible(false);
                templateButton.setVisible(false);
            }
        };

        // The chooser's start location and filter follow the mode: the standard definitions XML
        // with *.xml in mode 0, the standard report folder with *.frxml in mode 1. A null result
        // clears the field, and verify then rejects it as empty.
        Action selectDefinitionAction = new AbstractAction("Select Definition", Icon16.FILEFIND) {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (mode == 0) {
                    File inputFile = Settings.getStandardConfigFile("report/FixReportDefinitions.xml");
                    inputFile = FileUtils.openFileChooser(FixReportWizard.this, inputFile, "Select the Definition File", "Definition Files", new String[]{"*.xml"});
                    definitionField.setText(inputFile != null ? inputFile.getAbsolutePath() : "");
                } else if (mode == 1) {
                    File inputFile = Settings.getStandardConfigFile("report");
                    inputFile = FileUtils.openFileChooser(FixReportWizard.this, inputFile, "Select the FixReport File", "FixReport Files", new String[]{"*.frxml"});
                    definitionField.setText(inputFile != null ? inputFile.getAbsolutePath() : "");                    
                }
            }
        };

        // The template chooser starts in the standard report folder and accepts both .xls and
        // .xlsx.
        Action selectTemplateAction = new AbstractAction("Select Template", Icon16.FILEFIND) {

            @Override
            public void actionPerformed(ActionEvent e) {
                File inputFile = Settings.getStandardConfigFile("report");
                inputFile = FileUtils.openFileChooser(FixReportWizard.this, inputFile, "Define the Excel Report Template", "Microsoft Excel", new String[]{"*.xls", "*.xlsx"});
                templateField.setText(inputFile != null ? inputFile.getAbsolutePath() : "");
            }
        };

        JRadioButton radioButton1 = new JRadioButton(newFileAction);
        JRadioButton radioButton2 = new JRadioButton(editFileAction);
        ButtonGroup buttonGroup = new ButtonGroup();
        JLabel definitionLabel = new JLabel("Definition File:");
        // Prefilled with the standard definition path, so create mode can proceed without
        // browsing.
        JTextField definitionField = new JTextField(definitionFile.getPath(), 36);
        JLabel templateLabel = new JLabel("Excel Template File");
        JTextField templateField = new JTextField(36);
        
        ToolBarButton definitionButton = new ToolBarButton(selectDefinitionAction);
        ToolBarButton templateButton = new ToolBarButton(selectTemplateAction);

        {
            buttonGroup.add(radioButton1);
            buttonGroup.add(radioButton2);
            definitionLabel.setLabelFor(definitionField);
            radioButton1.setSelected(true);

            GridBagPane panel = new GridBagPane();
            panel.add(radioButton1, "label=Mode:, fill=HORIZONTAL, weightx=0, weighty=0");
            panel.add(radioButton2, "nl, gridx=1, fill=HORIZONTAL, weightx=0, weighty=0");
            panel.add(new JPanel(), "nl, gridx=1, fill=HORIZONTAL, weightx=0, weighty=0, size=24 24");
            panel.add(definitionLabel, "nl, fill=NONE, weightx=0, weighty=0, anchor=BASELINE_TRAILING");
            panel.add(definitionField, "fill=BOTH, weightx=0, weighty=0, anchor=BASELINE_LEADING");
            panel.add(definitionButton, "fill=NONE");
            panel.add(templateLabel, "nl, fill=NONE, weightx=0, weighty=0, anchor=BASELINE_TRAILING");
            panel.add(templateField, "fill=BOTH, weightx=0, weighty=0, anchor=BASELINE_LEADING");
            panel.add(templateButton, "fill=NONE");
            add(panel, BorderLayout.CENTER);
        }

        @Override
        public String getDescription() {
            return "Select the Templates";
        }

        @Override
        public void activated() {
        }

        @Override
        public void deactivated() {
        }

        // Validates the paths for the current mode and stores them in the outer fields that later
        // steps read. Each failure throws an exception whose message tells the user what to
        // correct, and most also move focus to the offending field.
        @Override
        public boolean verify() throws Exception {
            
            if (mode == 0) {
                if (definitionField.getText().trim().length() <= 0) {
                    definitionField.requestFocusInWindow();
                    throw new Exception("Please select a Definition File.");
                }
                // Assigned before the readability check, so after a failed verify definitionFile
                // still holds the rejected path, and the definition step would read it.
                definitionFile = new File(definitionField.getText().trim());
                
                //Check whether we could load it
                if (!definitionFile.exists() || !definitionFile.canRead()) {
                    definitionField.requestFocusInWindow();
                    throw new Exception("Can not read Definition File " + definitionField.getText().trim());
                }
                try {
                    // The returned id list is discarded; the call only proves the file parses as a
                    // definition file, and the parse error is kept as the cause.
                    ReportHelper.getDefinitionIdList(definitionFile);
                }catch(Exception ex) {
                    throw new Exception("Could not parse the File " + definitionField.getText().trim() + "\n"
                            + "Please select a correct Definition File.", ex);
                }
                
                if (templateField.getText().trim().length() <= 0) {
                    templateField.requestFocusInWindow();
                    throw new Exception("Please select an Excel Template File.");
                }
                templateFile = new File(templateField.getText().trim());
                
                if (!templateFile.exists() || !templateFile.canRead()) {
                    templateField.requestFocusInWindow();
                    throw new Exception("Can not read the Excel Template File " + templateField.getText().trim());
                }
                try {
                    // Opening and closing the workbook only checks that POI can read the template
                    // as a workbook.
                    Workbook wb = WorkbookFactory.create(templateFile);
                    wb.close();
                    
                    // Also check the Path and offer to copy the Template if it is out of the standard Folder
                    File parentDir = com.valsalia.util.FileUtils.getFileInHome(".valsalia/report");
                    // A template outside .valsalia/report in the home directory is offered for
                    // copying there; on Yes, templateFile and the field point at the copy, on No
                    // the original path is kept.
                    if (!com.valsalia.util.FileUtils.isParentOfFile(parentDir, templateFile)) {
                        if (JOptionPane.showConfirmDialog(this, "Move Template File to the Standard Reporting Folder?", "Set the Template" , JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            File newTemplateFile = new File(parentDir, templateFile.getName());
                            // Files.copy without options fails if a file of the same name already
                            // exists in that folder; that failure, like any other in this block,
                            // is reported by the catch below as a parse error for the template.
                            Files.copy(templateFile.toPath(), newTemplateFile.toPath());
                            templateFile = newTemplateFile;
                            templateField.setText(templateFile.getAbsolutePath());
                            Logger.getLogger(FixReportWizard.class.getName()).info("Copied template to: " + templateFile.getAbsolutePath());
                        }
                    }
                    
                }catch(Exception ex) {
                    throw new Exception("Could not parse the File " + templateField.getText().trim() + "\n"
                            + "Please select a correct Excel File.", ex);
                }
            }
            else if (mode == 1) {
                if (definitionField.getText().trim().length() <= 0) {
                    definitionField.requestFocusInWindow();
                    throw new Exception("Please select a Report File.");
                }
                // In edit mode the shared path field holds the report file, while definitionFile
                // and templateFile keep their previous values.
                reportFile = new File(definitionField.getText().trim());
                
                //Check whether we could load it
                if (!reportFile.exists() || !reportFile.canRead()) {
                    definitionField.requestFocusInWindow();
                    throw new Exception("Can not read Report File " + definitionField.getText().trim());
                }
                try {
                    // The parsed report is discarded; it only proves the file loads, and the
                    // report step parses it again from reportFile.
                    new FixFormatReport(reportFile);
                }catch(Exception ex) {
                    throw new Exception("Could not parse the File " + definitionField.getText().trim() + "\n"
                            + "Please select a correct Report File.", ex);
                }
                
            }

            // Reached when every check of the active mode passed; a mode other than 0 or 1 is not
            // checked at all.
            return true;
        }
    };

    //
    // Definition Panel
    //
    private WizardPanel definitionPanel = new WizardPanel() {

        TemplateDefinitionPanel tdp = new TemplateDefinitionPanel(owner);

        {
            add(tdp, BorderLayout.CENTER);
        }

        @Override
        public String getDescription() {
            return "Edit the Definition";
        }

        // Reloads from definitionFile on every entry, so going back and choosing another file
        // shows the new one. In edit mode this is whatever definitionFile last held, initially the
        // standard definitions file.
        @Override
        public void activated() {
            // Read from Definition File Here
            tdp.readFile(definitionFile);
        }

        // Writes the edits back to the same definitionFile when the step is left, so the
        // definition on disk changes before the report is saved. The wrapping exception names only
        // the path.
        @Override
        public void deactivated() throws Exception {
            // Write to Definition File Here
            try {
                tdp.writeFile(definitionFile);
            }catch(Exception ex) {
                throw new Exception("Failed to write the Definition File " + definitionFile.getAbsolutePath());
            }
            
        }

        @Override
        public boolean verify() throws Exception {
            return true;
        }
    };


    //
    // Report Panel
    //
    private WizardPanel reportPanel = new WizardPanel() {

        // The designer is refilled from a freshly built FixFormatReport each time the step is
        // activated.
        FixFormatReportDesigner designer = new FixFormatReportDesigner(owner, null, null);

        {
            add(designer, BorderLayout.CENTER);
        }

        @Override
        public String getDescription() {
            return "Edit the Report";
        }

        // Builds the report to edit from the mode, then loads it and its record sets into the
        // designer. Mode 0 starts a new report bound to templateFile, and mode 1 parses
        // reportFile. Errors are shown in a dialog instead of thrown, so activated always returns
        // normally.
        @Override
        public void activated() {
            // Read the Fix Report Designer here
            if (mode == 0) {
                try {
                    FixFormatReport fixFormatReport = new FixFormatReport();
                    fixFormatReport.assignExcelTemplate(templateFile);
                    designer.readFixFormReport(fixFormatReport);
                    designer.readRecordSets();
                } catch (Exception ex) {
                    ErrorDialog.show(owner, ex);
                }
            }
            else if (mode == 1) {
                try {
                    FixFormatReport fixFormatReport = new FixFormatReport(reportFile);
                    designer.readFixFormReport(fixFormatReport);
                    designer.readRecordSets();
                } catch (Exception ex) {
                    ErrorDialog.show(owner, ex);
                }
            }
            // Runs after the designer has loaded, in both modes and even if loading failed.
            if(ETLConnectionMap.containsKey(defaultConnectionKey)){
                ReportHelper.defaultConnection = ETLConnectionMap.get(defaultConnectionKey) ;
            }
        }

        @Override
        public void deactivated() {
        }

        // Asks before leaving the step. Yes saves through the designer's saveAs and passes, No
        // passes without saving, and Cancel stays. Closing the dialog returns CLOSED_OPTION (-1),
        // which matches no case and falls through to return false, so it acts like Cancel.
        @Override
        public boolean verify() throws Exception {

            // Ask the user whether the Report should be saved before leaving.
            
            int choice = JOptionPane.showConfirmDialog(owner, "Do you want to save the Report before leaving?", "Modified Fix Report", JOptionPane.YES_NO_CANCEL_OPTION);
            
            switch(choice) {
                case JOptionPane.YES_OPTION:
                    System.out.println("Yes, please save");
                    // Call save on designer
                    try {
                        // A save failure is rethrown with its cause instead of returning true.
                        designer.saveAs();
                    }catch(Exception ex) {
                        throw new Exception("Failed to save the Fix Report", ex);
                    }
                    return true;
                case JOptionPane.NO_OPTION:
                    System.out.println("No, do not save");
                    return true;
                case JOptionPane.CANCEL_OPTION:
                    System.out.println("Canceled");
                    return false;
            }
            return false;
        }
    };
    
    // Test the Wizard
    public static void main(String[] args) {
        // Manual test entry point with no owner window and an empty connection key.
        FixReportWizard wizard = new FixReportWizard(null,"Table Mapping Wizard","");
        wizard.pack();
        wizard.setVisible(true);
    }
}
