/*
 * Edits one radio channel's settings through a map from configuration keys to wrappers that read
 * and write text fields, combo boxes, spinners and a hidden integer as strings. Combo values are
 * stored as item indexes. initialize fills the choice lists, registers the wrappers, groups them
 * so the channel mode can enable or disable them, and adds listeners that notify Observers and
 * write each changed key into the current CS_Channel. setChannelSettings loads a section into the
 * controls. getConfigurationSection copies every control back into that same section.
 */
package ntc.radio.dr25.gui;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

import ntc.configurations.CS_Channel;
import ntc.configurations.ConfigurationSection;
import ntc.gui.FrequencyTextField;
import ntc.gui.utils.LengthLimitTextFormatter;
import ntc.gui.utils.RadioGUIUtils;
import ntc.radio.HelpDisplay;

/**
 * Контроллер панели настроек канала
 */
public class ChannelSettingsPaneController extends Observable implements Initializable 
{
    /**
     * Upper limit for the channel name length, applied through the text formatter.
     */
    private final static int CH_NAME_MAX_LEN = 16;
    
    Logger log = Logger.getLogger( ChannelSettingsPaneController.class.getName() );
    @FXML public TextField ch_name_field;
    @FXML public FrequencyTextField rx_freq_field;
    @FXML public FrequencyTextField tx_freq_field;
    @FXML public ComboBox<String> pow_selector;
    @FXML public ComboBox<String> ch_mode_selector;
    @FXML public ComboBox<String> ch_on_off;
    @FXML public ComboBox<String> ch_rptr_on_off;
    @FXML public ComboBox<String> rx_pl_dpl;
    @FXML public ComboBox<String> tx_pl_dpl;
    @FXML public ComboBox<String> analog_band;

    @FXML public Spinner<Integer> rx_cc_spinner;
    @FXML public Spinner<Integer> tx_cc_spinner;
    
    /**
     * Passed by value to IntegerWrapper, so later assignments to this field do not reach the
     * wrapper.
     */
    private Integer ch_id = -1; 
    
    /**
     * Keys are configuration keys; both loading and saving loop over this map.
     */
    private final Map<String,FieldWrapper> fields = new HashMap<>();
    /**
     * Groups that the mode listener enables or disables together.
     */
    private final Set<FieldWrapper> analog_fields = new HashSet<>();
    private final Set<FieldWrapper> digital_fields = new HashSet<>();    
    private final Set<FieldWrapper> gen_fields = new HashSet<>();
    
    /**
     * Section being edited; null while nothing is loaded or while a section is being loaded.
     */
    private CS_Channel m_csection = null;
    
    private void setDisable( Set<FieldWrapper> d_fields, boolean disabled)
    {
        for( FieldWrapper fw:d_fields)
        {
            Control c = fw.getField();
            c.setDisable(disabled);
        }
    }
    
    /**
     * Init-метод.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {        
        ch_name_field.setTextFormatter(new LengthLimitTextFormatter(CH_NAME_MAX_LEN));
        HelpDisplay.addHelp(ch_name_field, "help.ch_name");
        
        // Both tone combos get the same list instance, so a change to its items shows in both.
        ObservableList<String> d_list = RadioGUIUtils.getSubTonesListDR25();               
        rx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(rx_pl_dpl, "help.ctcss_dcs");
        
        tx_pl_dpl.setItems(d_list);
        HelpDisplay.addHelp(tx_pl_dpl, "help.ctcss_dcs");
                
        d_list = RadioGUIUtils.getBandsList();               
        analog_band.setItems(d_list);
        HelpDisplay.addHelp(analog_band, "help.band");
        
        // Index order matters: 0 mixed, 1 analog, 2 digital, as the mode listener's switch
        // expects.
        d_list = FXCollections.observableArrayList(rb.getString("key.ch_mixed"),
                rb.getString("key.ch_analog"),
                rb.getString("key.ch_digital")
        );                
        ch_mode_selector.setItems(d_list);        
        HelpDisplay.addHelp(ch_mode_selector, "help.ch_mode_dr25");
        
        d_list = FXCollections.observableArrayList(rb.getString("off"),rb.getString("on"));               
        ch_on_off.setItems(d_list);
        HelpDisplay.addHelp(ch_on_off, "help.ch_on_off_dr25");
        
        // Stored repeater values are 0 off, 1 on, 2 auto.
        d_list = FXCollections.observableArrayList(rb.getString("off"),rb.getString("on"), rb.getString("auto")); 
        ch_rptr_on_off.setItems(d_list);
        HelpDisplay.addHelp(ch_rptr_on_off, "help.ch_rptr_dr25");
                        
        d_list = RadioGUIUtils.getPowList();               
        pow_selector.setItems(d_list);
        HelpDisplay.addHelp(pow_selector, "help.pow");
        
        // Colour-code spinners allow 0 to 15 and start at 1; each spinner gets its own factory.
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
        rx_cc_spinner.setValueFactory( valueFactory );     
        HelpDisplay.addHelp(rx_cc_spinner, "help.cc");
                        
        valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 15, 1);
        tx_cc_spinner.setValueFactory( valueFactory );                        
        HelpDisplay.addHelp(tx_cc_spinner, "help.cc");
        
        HelpDisplay.addHelp(rx_freq_field, "help.frx");
        HelpDisplay.addHelp(tx_freq_field, "help.ftx");
        
        fields.put("chan_name", new TextFieldWrapper(ch_name_field));
        fields.put("rx_freq", new TextFieldWrapper(rx_freq_field));
        fields.put("tx_freq", new TextFieldWrapper(tx_freq_field));
             
        fields.put("chan_on", new ComboBoxWrapper(ch_on_off));        
        fields.put("chan_rptr", new ComboBoxWrapper(ch_rptr_on_off));        
        
        fields.put("power", new ComboBoxWrapper(pow_selector));
        fields.put("mode", new ComboBoxWrapper(ch_mode_selector));
        fields.put("rx_pl_dpl", new ComboBoxWrapper(rx_pl_dpl));
        fields.put("tx_pl_dpl", new ComboBoxWrapper(tx_pl_dpl));
        fields.put("band", new ComboBoxWrapper(analog_band));
        fields.put("rx_cc", new SpinnerWrapper(rx_cc_spinner));
        fields.put("tx_cc", new SpinnerWrapper(tx_cc_spinner));
        // Its control is a TextField the wrapper creates itself, not an FXML control, so the
        // channel id can be carried and saved without being shown.
        fields.put("chan_id", new IntegerWrapper(ch_id));
                
        analog_fields.add(fields.get("rx_pl_dpl"));
        analog_fields.add(fields.get("tx_pl_dpl"));
        analog_fields.add(fields.get("band"));
        
        digital_fields.add(fields.get("rx_cc"));
        digital_fields.add(fields.get("tx_cc"));
        digital_fields.add(fields.get("chan_id"));
        
        gen_fields.add(fields.get("rx_freq"));
        gen_fields.add(fields.get("tx_freq"));
        gen_fields.add(fields.get("power"));                
                        
        // Mode changes switch the groups: digital disables the tone and band fields, analog
        // disables colour codes and channel id, mixed enables all. With no selection (index -1) no
        // case matches and nothing changes. The general fields are enabled in every branch.
        ComboBox<String> comboBox = (ComboBox<String>) fields.get("mode").getField();
        comboBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
            {
                switch(comboBox.getSelectionModel().getSelectedIndex())
                {
                    case 0://mixed
                        setDisable(analog_fields,false);
                        setDisable(digital_fields,false);
                        setDisable(gen_fields,false);
                        break;
                    case 1://analog
                        setDisable(analog_fields,false);
                        setDisable(digital_fields,true);
                        setDisable(gen_fields,false);
                        break;
                    case 2: //digital
                        setDisable(analog_fields,true);
                        setDisable(digital_fields,false);
                        setDisable(gen_fields,false);  
                        break;
                }
            }
        });
        // Adds one change listener per key, chosen by control type; since the hidden channel id
        // control is a TextField, it gets a text listener too.
        Set<String> keys = fields.keySet();
        for( String key: keys )
        {
            FieldWrapper field = fields.get(key);
            Object control = field.getField();
            if( control instanceof TextField)
            {
                TextField tf = (TextField)control;
                tf.textProperty().addListener( ( observable, oldValue, newValue) -> 
                {
                    // Observers are notified on every change, even while no section is loaded.
                    setChanged();
                    notifyObservers();
                    if( null != m_csection )
                    {
                        m_csection.setValue(key, field.getValue());
                        System.out.println( "key:" + key + " v: "+ field.getValue());
                    }                    
                });                
            }
            else if( control instanceof ComboBox)
            {
                ComboBox<String> cb = (ComboBox<String>)control;
                cb.valueProperty().addListener(new ChangeListener<String>() 
                {
                            @Override
                            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
                            {
                                setChanged();
                                notifyObservers();
                                if( null != m_csection )
                                {
                                    m_csection.setValue(key, field.getValue());
                                    System.out.println( "key:" + key + " v: "+ field.getValue());
                                }
                            }
                } 
                );
                // Editor text changes also trigger an update, but the stored value still comes
                // from getValue, which uses the combo's current value and not the typed text.
                cb.getEditor().textProperty().addListener( ( observable, oldValue, newValue) -> 
                {
                    setChanged();
                    notifyObservers();
                    if( null != m_csection )
                    {
                        m_csection.setValue(key, field.getValue());
                        System.out.println( "key:" + key + " v: "+ field.getValue());
                    }                    
                });                
            }
            else if( control instanceof Spinner )
            {
                Spinner<Integer> sp = (Spinner<Integer>) control;
                sp.valueProperty().addListener(new  ChangeListener<Integer>()
                {
                                @Override
                                public void changed( ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue)
                                {
                                    setChanged();
                                    notifyObservers();
                                    if( null != m_csection )
                                    {
                                        m_csection.setValue(key, field.getValue());
                                        System.out.println( "key:" + key + " v: "+ field.getValue());
                                    }
                                }
                });
            }
            else
                System.out.println("Unknown type: "+FieldWrapper.class);
        }
    }

    /**
     * Returns null when nothing is loaded or the section is invalid. Otherwise it writes every
     * field into the loaded section object and returns that same object, not a copy.
     */
    public CS_Channel getConfigurationSection()
    {   
        if( m_csection == null )
            return null;
        if( m_csection.isInvalid() )
        {
            System.out.println("Section is invalid");
            return null;
        }
        CS_Channel ret = m_csection;
        Set<String> keys = fields.keySet();

        for( String key: keys )
        {
            FieldWrapper field = fields.get(key);
            ret.setValue(key, field.getValue());
        }        
        
        return ret;
    }

    public void setChannelSettings( ConfigurationSection s)
    {
        
        // Clearing the section first keeps the listeners from writing values back into it while
        // the controls are being loaded.
        m_csection = null;
        if( s == null )
            return;        
        // A section of another type is rejected: the current control values are printed and the
        // controller stays without a section.
        if( false == s instanceof CS_Channel )
        {  
            System.out.println("Incorrect section:");
            Set<String> keys = fields.keySet();
            for( String key: keys )
            {
                FieldWrapper field = fields.get(key);
                System.out.println("key:" + key + " v: "+ field.getValue());
            }
            return;
        }
        
        Set<String> keys = fields.keySet();
        for( String key: keys )
        {
            FieldWrapper field = fields.get(key);
            // Missing keys give null. The combo and spinner wrappers ignore null, and the integer
            // wrapper turns it into -1 because parseInt throws on null.
            field.setValue(s.getValue(key));
        }
        
        // Assigned only after loading, so from now on user edits go straight into this section.
        m_csection = (CS_Channel)s;
    }
    
    
    /**
     * Common adapter that lets the loops read and write every control as a string and reach its
     * Control for disabling.
     */
    private interface FieldWrapper
    {
        public void setValue(String v);
        public String getValue();
        public Control getField();
    }
    
    private class IntegerWrapper implements FieldWrapper
    {
        
        private Integer int_field = -1;
        private final TextField c = new TextField();
        public IntegerWrapper(Integer int_field) 
        {
            this.int_field = int_field;
        }
        
        /**
         * Text that does not parse, null included, becomes -1 in both the stored value and the
         * text field.
         */
        @Override
        public void setValue(String v)
        {
            try
            {
                int_field = Integer.parseInt(v);
                c.setText(v);
            }
            catch( NumberFormatException nfe)
            {
                int_field = -1;
                c.setText("-1");
            }
        }
        
        @Override
        public String getValue()
        {
            return this.int_field.toString();
        }
        @Override
        public Control getField()
        {
            return c;
        }
    }
    
    private class SpinnerWrapper implements FieldWrapper
    {
        private final Spinner<Integer> sp;
        public SpinnerWrapper(Spinner<Integer> sp) 
        {
            this.sp = sp;
        }
        
        /**
         * Ignores null and negative values. Text that does not parse is only logged, and the
         * spinner keeps its value.
         */
        @Override
        public void setValue(String v)
        {
            if( v == null)
                return;
            try
            {
                int v_Idx = Integer.parseInt(v);
                if( v_Idx < 0 )
                    return; 
                this.sp.getValueFactory().setValue(v_Idx);
            }
            catch(NumberFormatException ex )
            {                
                log.log(Level.INFO,"Error value: " + v);
            }
        }
        
        @Override
        public String getValue()
        {
            return Integer.toString(sp.getValue());
        }
        @Override
        public Control getField()
        {
            return sp;
        }
    }
    
    private class ComboBoxWrapper implements FieldWrapper
    {
        private final ComboBox<String> cb;
        public ComboBoxWrapper(ComboBox<String> cb) 
        {
            this.cb = cb;
        }
        
        /**
         * Picks an item by index. With items off/on/auto, "2" selects auto, "5" falls back to item
         * 0, "-1" is ignored and "abc" is logged and also falls back to item 0. The fallback reads
         * item 0, so the list is expected to be non-empty.
         */
        @Override
        public void setValue(String v)
        {
            if( v == null)
                return;
            List<String> values = cb.getItems();
            try
            {
                int v_Idx = Integer.parseInt(v);
                if( v_Idx < 0 )
                    return; 
                if( v_Idx < values.size())
                    cb.setValue(values.get(v_Idx));
                else
                    cb.setValue(values.get(0));
            }
            catch(NumberFormatException ex )
            {                
                log.log(Level.INFO,"Error value: " + v);
                //set first
                cb.setValue(values.get(0));
            }
        }
        
        /**
         * Returns the index of the current value, for example "1" for "on", or "-1" when the value
         * is null or not in the list. lastIndexOf means that, if two items have the same text, the
         * later index is stored.
         */
        @Override
        public String getValue()
        {
            List<String> v = cb.getItems();
            return Integer.toString(v.lastIndexOf(cb.getValue()));
        }
        @Override
        public Control getField()
        {
            return cb;
        }
    }

    private class TextFieldWrapper implements FieldWrapper
    {
        private final TextField tf;
        public TextFieldWrapper( TextField tf) 
        {
            this.tf = tf;
        }
        /**
         * Passes text through unchanged in both directions, so names and frequencies are stored as
         * typed.
         */
        @Override
        public void setValue(String v)
        {
            this.tf.setText(v);
        }
        @Override
        public String getValue()
        {
            return tf.getText();
        }
        @Override
        public Control getField()
        {
            return tf;
        }
    }
}
