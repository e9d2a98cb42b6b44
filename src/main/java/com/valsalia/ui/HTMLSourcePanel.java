/*
 * Form for editing an HTMLSource. The top area holds the list URL, list XPath, list regex and
 * element URL, a scrolling grid in the centre has one row per extracted field, and buttons at the
 * bottom add or remove rows. The rows live in fieldComponentList, and updateSourceElementPanel
 * rebuilds the grid from that list after every change. getContent copies the form into a new
 * HTMLSource, and setContent loads one back, replacing all the rows.
 */
package com.valsalia.ui;

import com.valsalia.etl.ETLSource;
import com.valsalia.etl.HTMLSource;
import com.valsalia.swingui.GridBagPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class HTMLSourcePanel extends ETLSourcePanel implements ActionListener {

    private JButton addButton;
    private JButton removeButton;
    private JTextField urlTextField;
    private JTextField xpathTextField;
    private JTextField regexTextField;
    private JTextField pageTextField;
    private GridBagPane sourceElementPanel;
    private ArrayList<FieldComponent> fieldComponentList;
    /**
     * A field's type is stored as its index in this array, so 0 means String and 4 means Date.
     */
    public static final String[] typeArr = {"String","Integer","Float","Percent","Date","Time","Timestamp","Boolean"};

    private void addSourceElement() {
        // The label comes from the current row count, so with two rows present the new row is
        // named element3.
        String label = "element".concat(String.valueOf(fieldComponentList.size()+1));
        fieldComponentList.add(new FieldComponent(label));
        updateSourceElementPanel();
    }

    /**
     * Only the last row is removed, and with no rows nothing happens.
     */
    private void removeSourceElement() {
        int size = fieldComponentList.size();

        if(size>0) {
            fieldComponentList.remove(size-1);
            updateSourceElementPanel();
        }

    }


    /**
     * The grid is cleared and every row is added again in list order, so it always matches
     * fieldComponentList. The five weightx values of a row add up to 1.0, and validate and repaint
     * make the change show at once.
     */
    private void updateSourceElementPanel() {
        sourceElementPanel.removeAll();
        
        for (FieldComponent component : fieldComponentList) {
            sourceElementPanel.add(component.labelTextField, "nl, weightx=0.2, weighty=0.1, fill=BOTH ");
            sourceElementPanel.add(component.xpathTextField, "weightx=0.4, weighty=0.1, fill=BOTH ");
            sourceElementPanel.add(component.regexTextField, "weightx=0.2, weighty=0.1, fill=BOTH ");
            sourceElementPanel.add(component.typeComboBox, "weightx=0.1, weighty=0.1, fill=BOTH ");
            sourceElementPanel.add(component.formatTextField, "weightx=0.1, weighty=0.1, fill=BOTH ");
        }
        sourceElementPanel.validate();
        sourceElementPanel.repaint();
    }

    /**
     * Holds the five editors of one field row; their values are read only when getContent builds a
     * source.
     */
    public class FieldComponent {
        JTextField labelTextField;
        JTextField xpathTextField;
        JTextField regexTextField;
        JComboBox typeComboBox;
        JTextField formatTextField;

        /**
         * type is an index into typeArr, and JComboBox.setSelectedIndex throws
         * IllegalArgumentException for a value below -1 or at or past the eight entries.
         */
        public FieldComponent(String label, String xpath, String regex, int type, String format) {
            this.labelTextField = new JTextField(label);
            this.xpathTextField = new JTextField(xpath);
            this.regexTextField = new JTextField(regex);
            this.typeComboBox = new JComboBox(typeArr);
            this.typeComboBox.setSelectedIndex(type);
            this.formatTextField = new JTextField(format);
        }

        public FieldComponent(String label) {
            // A blank row starts with index 0, String.
            this(label, "", "", 0, "");
        }
    };

    public HTMLSourcePanel() {        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 2));
        removeButton = new JButton("remove field");
        removeButton.setToolTipText("remove the last source field");
        removeButton.addActionListener(this);
        buttonPanel.add(removeButton);
        addButton = new JButton("add field");
        addButton.setToolTipText("add another source field");
        addButton.addActionListener(this);
        buttonPanel.add(addButton);
        add(buttonPanel, BorderLayout.SOUTH);
        
        // The top fields start filled with default values rather than empty.
        GridBagPane fieldPanel = new GridBagPane();
        urlTextField = new JTextField("http://www.comdirect.de/inf/indizes/detail/werte/standard.html?ID_NOTATION=193736");
        xpathTextField = new JTextField("//html:div[@id='content']/html:div[3]/html:div/html:div/html:div/html:div[1]/html:table/html:tr/html:td[2]/html:a/@href");
        regexTextField = new JTextField("");
        pageTextField = new JTextField("http://www.comdirect.de${id}");
        fieldPanel.add(urlTextField, "label=List URL, weightx=1, weighty=0, fill=BOTH");
        fieldPanel.add(xpathTextField, "nl, label=List XPath:,weightx=1, weighty=0, fill=BOTH");
        fieldPanel.add(regexTextField, "nl, label=List Regex:,weightx=1, weighty=0, fill=BOTH");
        fieldPanel.add(pageTextField, "nl, label=Element Url:,weightx=1, weighty=0, fill=BOTH");
        add(fieldPanel, BorderLayout.NORTH);
        
        // The list has to exist before updateSourceElementPanel runs, because that method iterates
        // it; this first call lays out an empty grid.
        fieldComponentList = new ArrayList<FieldComponent>();
        sourceElementPanel = new GridBagPane();
        updateSourceElementPanel();
        
        // The vertical scrollbar stays visible even when every row fits.
        add(new JScrollPane(sourceElementPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the two buttons have this panel registered as their listener, so anything else is
        // ignored.
        if(e.getSource().equals(addButton)) {
            addSourceElement();
        }else if(e.getSource().equals(removeButton)){
            removeSourceElement();
        }
    }
    
    @Override
    public ETLSource getContent() {
        // Each call builds a new HTMLSource from the current text, so later edits to the form do
        // not reach a source returned earlier.
        HTMLSource source = new HTMLSource();
        source.url = urlTextField.getText();
        source.xpath = xpathTextField.getText();
        source.regex = regexTextField.getText();
        source.page = pageTextField.getText();
        
        // Rows go to put in grid order, and type is the combo index, so a row set to Float passes
        // 2.
        for (FieldComponent component : fieldComponentList) {
            String label = component.labelTextField.getText();
            String xpath = component.xpathTextField.getText();
            String regex = component.regexTextField.getText();
            int type = component.typeComboBox.getSelectedIndex();
            String format = component.formatTextField.getText();            
            source.put(label, xpath, regex, type, format);            
        }
        return source;
    }

    @Override
    public void setContent(ETLSource s) {
        // Any ETLSource other than an HTMLSource makes this cast throw ClassCastException.
        HTMLSource source = (HTMLSource)s;
        urlTextField.setText(source.url);
        xpathTextField.setText(source.xpath);
        regexTextField.setText(source.regex);
        pageTextField.setText(source.page);
        
        // The old rows are dropped first so none remain from the previous source, and the new rows
        // follow the iteration order of source.fields.
        fieldComponentList.clear();
        for (HTMLSource.HTMLSourceField field : source.fields.values()) {
            FieldComponent component = new FieldComponent(field.name, field.xpath, field.regex, field.type, field.format);
            fieldComponentList.add(component);
        }
        updateSourceElementPanel();   
    }
    
}
