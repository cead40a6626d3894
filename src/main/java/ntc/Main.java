/*
 * Starts the JavaFX programming tool. main decides from the stored last-start time whether a
 * splash preloader runs, and init waits and then tells the preloader to close. start loads the
 * language bundle, asks which radio model to work with, builds the main pane and shows the window.
 * Language and theme come from stored preferences, while look and icon also depend on Vendor.V().
 * main_instance and plMain are set only in start and read through the static getters, so those
 * getters work only once start has run.
 */
package ntc;

import com.sun.javafx.application.LauncherImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationLinkedHashSet;
import ntc.gui.MainPaneController;
import ntc.gui.PaneLoader;
import ntc.gui.mainmenu.MainMenuHandler;
import ntc.gui.mainmenu.NewMenuHandler;
import ntc.gui.utils.RadioGUIUtils;
import ntc.gui.utils.UTF8Control;
import ntc.radio.Radio;
import ntc.radio.a73.A73UHFRadioDescriptor;
import ntc.radio.a73.A73VHFRadioDescriptor;
import ntc.radio.dr25.DR25P23RadioDescriptor;
import ntc.radio.dr25.DR25P45APCORadioDescriptor;
import ntc.radio.dr25.DR25P45RadioDescriptor;
import ntc.radio.dr25.DR50P23RadioDescriptor;
import ntc.radio.dr25.DR50P45RadioDescriptor;
import ntc.radio.dvc.DVC60ServerDescriptor;
import ntc.radio.rk361.RK361P23RadioDescriptor;
import ntc.radio.rk361.RK361P45RadioDescriptor;

public class Main extends Application {

    /**
     * Cleared by main when the previous start was under ten minutes ago; init reads it to decide
     * on the 5.5 s wait.
     */
    private static boolean withSplash = true;
    public static ResourceBundle rb;
    public static Main main_instance = null;
    private PaneLoader<MainPaneController> plMain;

    public static Application getApplication() {
        return main_instance;
    }

    /**
     * Throws NullPointerException before start has run; plMain is assigned only after the radio
     * choice dialog returns.
     */
    public static MainPaneController getMainPane() {
        return main_instance.plMain.getController();
    }

    /**
     * A "lang" preference of "1" selects the English bundle; any other value, including the
     * default "0", selects the Russian one. The default locale is only printed and plays no part
     * in the choice.
     */
    private ResourceBundle loadBundle() {
        System.out.println(Locale.getDefault().getLanguage());
        if ("1".equals(ntc.prefs.App.get("lang", "0"))) {
            return ResourceBundle.getBundle("bundles.lang_en", new UTF8Control());
        } else {
            return ResourceBundle.getBundle("bundles.lang_ru", new UTF8Control());
        }
    }

    @Override
    public void init() throws Exception {
        // Runs on the launcher thread before start. The sleep keeps the splash visible for 5.5 s,
        // and the notification that follows is what makes SplashPreloader hide its stage.
        if (withSplash) {
            Thread.sleep(5500); // Симуляция загрузки
        }
        // Уведомление о том что стартовал основной этап
        notifyPreloader(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START));
    }

    /**
     * Adds one stylesheet chosen by vendor and the "theme" preference. For V_ARG, "1" gives the
     * night sheet and anything else the flat one; for other vendors, "1" gives the dark sheet and
     * anything else the default one. If the resource is absent, getResource returns null and the
     * call throws.
     */
    private void applyTheme(Parent p) {
        String theme = ntc.prefs.App.get("theme", "0");
        switch (Vendor.V()) {
            default:
                switch (theme) {
                    case "1":
                        p.getStylesheets().add(getClass().getResource("/resources/application_dark.css").toExternalForm());
                        break;
                    case "0":
                    default:
                        p.getStylesheets().add(getClass().getResource("/resources/application.css").toExternalForm());
                        break;
                }
                break;
            case Vendor.V_ARG:
                switch (theme) {
                    case "1":
                        p.getStylesheets().add(getClass().getResource("/resources/application_night.css").toExternalForm());
                        break;
                    case "0":
                    default:
                        p.getStylesheets().add(getClass().getResource("/resources/application_flat.css").toExternalForm());
                        break;
                }
                break;
        }
    }

    /**
     * Same selection as the Parent overload, applied to the whole Scene of the main window.
     */
    private void applyTheme(Scene s) {
        String theme = ntc.prefs.App.get("theme", "0");
        switch (Vendor.V()) {
            default:
                switch (theme) {
                    case "1":
                        s.getStylesheets().add(getClass().getResource("/resources/application_dark.css").toExternalForm());
                        break;
                    case "0":
                    default:
                        s.getStylesheets().add(getClass().getResource("/resources/application.css").toExternalForm());
                        break;
                }
                break;
            case Vendor.V_ARG:
                switch (theme) {
                    case "1":
                        s.getStylesheets().add(getClass().getResource("/resources/application_night.css").toExternalForm());
                        break;
                    case "0":
                    default:
                        s.getStylesheets().add(getClass().getResource("/resources/application_flat.css").toExternalForm());
                        break;
                }
                break;
        }
    }

    /**
     * Lets the user pick a radio model and sets the matching descriptor on Radio. The list shown
     * depends on the vendor, and every label comes from the given bundle, so a missing key throws
     * MissingResourceException into start's catch.
     */
    private void chooseRadioDialog(ResourceBundle rb) {
        
        String[] arrayData;
        if (Vendor.V() == Vendor.V_ARG) {
            arrayData = new String[]{
                rb.getString("start.dr50_choose_uhf"),
                rb.getString("start.dr50_choose_vhf"),
                rb.getString("start.a73_choose_uhf"),                
                rb.getString("start.a73_choose_vhf")
            };
        } else {
            arrayData = new String[]{
                rb.getString("start.radio_choose_uhf"),
                rb.getString("start.radio_choose_vhf"),
                rb.getString("start.dr25_choose_uhf"),
                rb.getString("start.dr25_choose_vhf"),
                rb.getString("start.dr25_choose_uhf_p25"),
                rb.getString("key.DVC60")
            };
        }
        List<String> dialogData = Arrays.asList(arrayData);
        Dialog<String> dialog = new ChoiceDialog<>(dialogData.get(0), dialogData);
        dialog.setTitle(rb.getString("start.radio_choose_title"));
        dialog.setHeaderText(rb.getString("start.radio_choose_header"));
        DialogPane dialogPane = dialog.getDialogPane();
        applyTheme(dialogPane);
        Optional<String> result = dialog.showAndWait();
        // Cancelling or closing the dialog leaves the first label as the choice.
        String selected = arrayData[0];
        if (result.isPresent()) {
            selected = result.get();
        }
        // The chosen label is compared with each bundle text in turn, so if two keys share the
        // same text, the earlier branch wins.
        if (Vendor.V() == Vendor.V_ARG) {
            if (selected.contentEquals(rb.getString("start.dr50_choose_uhf"))) {
                Radio.setDescriptor(new DR50P45RadioDescriptor());
            } else if (selected.contentEquals(rb.getString("start.dr50_choose_vhf"))) {
                Radio.setDescriptor(new DR50P23RadioDescriptor());    
            } else if (selected.contentEquals(rb.getString("start.a73_choose_uhf"))) {
                Radio.setDescriptor(new A73UHFRadioDescriptor());    
            } else if (selected.contentEquals(rb.getString("start.a73_choose_vhf"))) {
                Radio.setDescriptor(new A73VHFRadioDescriptor());    
            } else {
                // Unmatched text falls back to DR50P45, which is also what the first label maps
                // to.
                Radio.setDescriptor(new DR50P45RadioDescriptor());
            }                
        } else {
            if (selected.contentEquals(rb.getString("start.radio_choose_vhf"))) {
                Radio.setDescriptor(new RK361P23RadioDescriptor());
            } else if (selected.contentEquals(rb.getString("start.dr25_choose_uhf"))) {
                Radio.setDescriptor(new DR25P45RadioDescriptor());
            } else if (selected.contentEquals(rb.getString("start.dr25_choose_vhf"))) {
                Radio.setDescriptor(new DR25P23RadioDescriptor());
            } else if (selected.contentEquals(rb.getString("start.dr25_choose_uhf_p25"))) {
                Radio.setDescriptor(new DR25P45APCORadioDescriptor());
            } else if (selected.contentEquals(rb.getString("key.DVC60"))) {
                Radio.setDescriptor(new DVC60ServerDescriptor());
            } else {
                // The first label, "start.radio_choose_uhf", has no branch of its own and reaches
                // this fallback, giving RK361P45.
                Radio.setDescriptor(new RK361P45RadioDescriptor());
            }
        }
    }

    @Override
    public void start(Stage primaryStage) {
        Main.main_instance = this;
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.contains("mac")) {
                //Set up menubar on OS X
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "RK-PROG");
            }
            rb = loadBundle();
            // The radio descriptor is chosen before the main pane is loaded and before the bundle
            // is handed to RadioGUIUtils.
            chooseRadioDialog(rb);
            plMain = new PaneLoader<MainPaneController>("/ntc/gui/MainPane.fxml", rb);
            RadioGUIUtils.setResourceBundle(rb);
            
            // The same configuration object goes to the new-menu handler and then to the main pane
            // controller, so both work on one shared instance.
            Configuration c = new ConfigurationLinkedHashSet();
            
            MainMenuHandler mh = new NewMenuHandler(c, rb);
            mh.handle(null, primaryStage);
            plMain.getController().setConfiguration(c);
            plMain.getController().setStage(primaryStage);
            Scene scene = new Scene((Parent) plMain.getView());
            applyTheme(scene);
            primaryStage.setScene(scene);
            // System.exit(0) after Platform.exit ends the JVM at once, including any non-daemon
            // threads still running.
            primaryStage.setOnCloseRequest(event -> {
                Platform.exit();
                System.exit(0);
            });
            // window icon
            if (Vendor.V() == Vendor.V_NTC) {
                primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("/resources/RK.png")));
            } else {
                primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("/resources/argut_logo.png")));
            }
            primaryStage.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Without a main window there is nothing to work with or close, so the program ends.
            Platform.exit();
        }
    }

    /**
     * Reads the stored "last_start_time", writes the current time back, and turns the splash off
     * when the gap is under 600000 ms (10 * 60 * 1000).
     */
    public static void main(String[] args) {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date currentDate = new Date();
            String defV = dateFormat.format(new Date());
            // With no stored value, the default is the current time, so a first run gives a gap
            // near zero and starts without the splash.
            String lastDateString = ntc.prefs.App.get("last_start_time", defV);
            // The format keeps whole seconds only, so the parsed time can be up to a second
            // earlier than currentDate. If parsing throws, the put below is skipped, so the
            // unreadable value stays stored and withSplash stays true.
            Date lastStartDate = dateFormat.parse(lastDateString);
            ntc.prefs.App.put("last_start_time", defV);
            // Example: a previous start 4 minutes ago gives a diff of 240000, below 600000, so
            // withSplash becomes false; 15 minutes gives 900000 and keeps the splash.
            long diff = currentDate.getTime() - lastStartDate.getTime();
            if (diff < (10 * 60 * 1000)) {
                withSplash = false;
            }
        } catch (ParseException e) {

        }        

        // Only V_NTC gets the splash window; other vendors still wait in init while withSplash is
        // true.
        if (withSplash && Vendor.V() == Vendor.V_NTC) {
            LauncherImpl.launchApplication(Main.class, SplashPreloader.class, args);
        } else {             
            launch(args);
        }   
    }
}
