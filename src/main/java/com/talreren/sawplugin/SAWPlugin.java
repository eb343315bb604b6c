/*
 * Acts as the Eclipse UI plugin activator. The constructor stores the object in a static field,
 * which every static accessor here reads, so those accessors depend on the platform having
 * constructed the plugin first. A resource bundle is loaded at construction and used by translate.
 * Icons are registered under string keys for getImage and getImageDescriptor. On start, fixed Team
 * ignore patterns are merged into the workspace's global ignores. runSync and runAsync hand work
 * to the default SWT display thread.
 */
package com.talreren.sawplugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.IIgnoreInfo;
import org.eclipse.team.core.Team;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class SAWPlugin extends AbstractUIPlugin {
	
	/** Public attributes **/
	public boolean noUpdateRunning;
	
	//The shared instance.
	private static SAWPlugin instance;
	//Resource bundle.
	private ResourceBundle bundle;
	
	//Configure the global ignores.
	 private void mergeIgnoreSettings() {
	     // Only defaults whose pattern text exactly matches no existing global ignore are
	     // collected here, so an existing entry keeps its own enabled flag.
	     List ignoreList = new ArrayList();
	     // Fixed ignore info is added to the list
	     IIgnoreInfo[] ignores = defaultIgnores();
	     IIgnoreInfo[] exist = Team.getAllIgnores();
	     boolean found;
	     for (int i = 0; i < ignores.length; i++) {
	         IIgnoreInfo newIgnore = ignores[i];
	         found = false;
	         for (int j = 0; j < exist.length; j++) {
	             IIgnoreInfo oldIgnore = exist[j];
	             if (newIgnore.getPattern().equals(oldIgnore.getPattern())) {
	                 found = true;
	                 break;
	             }
	
	         }
	
	         // Example: existing {*.class, bin} yields new entries {*.scc, .project, .classpath},
	         // because *.class is already present.
	         if (!found) {
	             ignoreList.add(newIgnore);
	         }
	     }
	
	
	     // When every default is already present, Team settings are left untouched. Otherwise the
	     // new entries come first and all existing ones are appended, so the earlier example
	     // writes *.scc, .project, .classpath, *.class, bin.
	     if (ignoreList.size() > 0) {
	         ignoreList.addAll(Arrays.asList(exist));
	
	         // The two arrays are parallel: index i in enabled and patterns describes the same
	         // ignore entry, which is the form setAllIgnores takes.
	         boolean[] enabled = new boolean[ignoreList.size()];
	         String[] patterns = new String[enabled.length];
	         for (int i=0; i<enabled.length; i++) {
	             IIgnoreInfo ignoreInfo = (IIgnoreInfo)ignoreList.get(i);
	             enabled[i] = ignoreInfo.getEnabled();
	             patterns[i] = ignoreInfo.getPattern();
	         }
	         Team.setAllIgnores(patterns, enabled);
	     }
	 }
	
	/**
	 * A minimal IIgnoreInfo value holder, so that the defaults can be compared and merged
	 * alongside Team's own entries.
	 */
	private static class IgnoreEntry implements IIgnoreInfo {
	     private String pattern;
	     private boolean enabled;
	
	     public String getPattern() {
	         return pattern;
	     }
	
	     public boolean getEnabled() {
	         return enabled;
	     }
	
	     public IgnoreEntry(String pattern, boolean enabled) {
	         this.pattern = pattern;
	         this.enabled = enabled;
	     }
	 }
	
	private IIgnoreInfo[] defaultIgnores() {
	     Collection defaults = new ArrayList();
	     String defaultPatterns = "*.class, *.scc, .project, .classpath";
	     if (defaultPatterns == null) return new IIgnoreInfo[0];
	     // Splitting on commas and trimming turns " *.scc" into "*.scc", giving four patterns,
	     // each marked enabled.
	     StringTokenizer tokenizer = new StringTokenizer(defaultPatterns, ",");
	     while (tokenizer.hasMoreTokens()) {
	         String pattern = tokenizer.nextToken().trim();
	         IIgnoreInfo ignore = new IgnoreEntry(pattern, true);
	         defaults.add(ignore);
	     }
	     IIgnoreInfo[] ignores = new IIgnoreInfo[defaults.size()];
	     // Copies the untyped toArray result into an array typed as IIgnoreInfo.
	     System.arraycopy(defaults.toArray(), 0, ignores, 0, ignores.length);
	     return ignores;
	 }
	
	//Returns the string from the plugin's resource bundle, or 'key' if not found.
	public static String translate(String key) {
		// Falls back to returning the key itself, both when no bundle was loaded and when the key
		// is absent from it.
		ResourceBundle bundle = SAWPlugin.getInstance().getResourceBundle();
		try {
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}
	
	/**The constructor.*/
	public SAWPlugin() {
		super();
		// Every static accessor reads this field, so calling one before construction fails with a
		// null instance.
		instance = this;
		noUpdateRunning = true;
		try {
			// A missing bundle is not fatal: the field is left null, and translate then returns
			// keys unchanged.
			bundle = ResourceBundle.getBundle("SAWPlugin.SAWPluginResources");
		} catch (MissingResourceException x) {
			bundle = null;
		}
	}
	
	/*
	 * Add the plugin's images to the ImageRegistry
	 */
	protected void initializeImageRegistry(ImageRegistry reg) 
	{
		// Each icon path is resolved relative to the bundle root. If any URL construction throws,
		// the catch below swallows the exception, and the entries after the failing one are not
		// registered.
		URL base = getBundle().getEntry("/");
		try 
		{			
			reg.put("dialog_title_image", 
				ImageDescriptor.createFromURL(new URL(base, "icons/dialog_title.gif")));	
			reg.put("vss_folder_selection",
				ImageDescriptor.createFromURL(new URL(base, "icons/vss_browser.gif")));
			reg.put("refresh_image",
				ImageDescriptor.createFromURL(new URL(base, "icons/refresh.gif")));
			reg.put("checkin_image",
				ImageDescriptor.createFromURL(new URL(base, "icons/checkin.gif")));
			reg.put("checkout_image",
				ImageDescriptor.createFromURL(new URL(base, "icons/checkout.gif")));
			reg.put("add_image", 
				ImageDescriptor.createFromURL(new URL(base, "icons/add.gif")));
			reg.put("action_log_clear", 
				ImageDescriptor.createFromURL(new URL(base, "icons/clear_co.gif")));	
			reg.put("checkout_red", 
				ImageDescriptor.createFromURL(new URL(base, "icons/checkedout_ov_red.gif")));

			// Project status images
			reg.put("projectstatus_normal",
				ImageDescriptor.createFromURL(new URL(base, "icons/NormalProject.GIF")));
			reg.put("projectstatus_cloaked",
				ImageDescriptor.createFromURL(new URL(base, "icons/CloakedProject.GIF")));
			reg.put("projectstatus_web",
				ImageDescriptor.createFromURL(new URL(base, "icons/WebProject.GIF")));
			reg.put("projectstatus_webcloaked",
				ImageDescriptor.createFromURL(new URL(base, "icons/WebCloakedProject.GIF")));

			// Open and closed project images
			reg.put("project_obj",
				ImageDescriptor.createFromURL(new URL(base, "icons/prj_obj.gif")));
			reg.put("projectclosed_obj",
				ImageDescriptor.createFromURL(new URL(base, "icons/cprj_obj.gif")));
			
			// Message icons
			reg.put("remove_messages",
				ImageDescriptor.createFromURL(new URL(base, "icons/remove_messages.gif")));
			reg.put("clear_messages",
				ImageDescriptor.createFromURL(new URL(base, "icons/clear_msg.gif")));
		} 
		catch (MalformedURLException e) 
		{	}
	}	

	/**This method is called upon plug-in activation*/
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The merge runs after super.start, so the plugin is fully started before global Team
		// settings are changed.
		mergeIgnoreSettings();
	}

	/**This method is called when the plug-in is stopped*/
	public void stop(BundleContext context) throws Exception {
		super.stop(context);		
	}
	
	/**Returns the shared instance.*/
	public static SAWPlugin getInstance() {
		return instance;
	}
	
	/**Returns the plugin's resource bundle,*/
	public ResourceBundle getResourceBundle() {
		return bundle;
	}	

	public Shell getActiveShell2() {
		// On GTK no shell is active from a dialog's close to the next focus event
		Shell shell = getWorkbench().getDisplay().getActiveShell();
		// The active shell can be null, and in that case the workbench's modal dialog shell
		// provider supplies one.
		return shell != null ? shell : getWorkbench().getModalDialogShellProvider().getShell();
	}

	public void saveSettings() {
		// Persists this plugin's dialog settings through the AbstractUIPlugin support.
		saveDialogSettings();
	}

	/**
	 * Returns the same field as getInstance.
	 */
	public static SAWPlugin getSharedInstance() {
		return instance;
	}

	public static Image getImage(String key) {
		// getImageRegistry creates the registry on first use and fills it through
		// initializeImageRegistry. A key that was never registered yields null.
		return getSharedInstance().getImageRegistry().get(key);
	}

	public static ImageDescriptor getImageDescriptor(String key) {
		return getSharedInstance().getImageRegistry().getDescriptor(key);
	}	
	
	public URL getBundleRoot() {
		return getBundle().getEntry("/");
	}	
	
	public static void runSync(Runnable runnable) {
		// syncExec blocks the caller until the runnable has finished on the UI thread.
		Display.getDefault().syncExec(runnable);
	}
	
	public static void runAsync(Runnable runnable) {
		// asyncExec only queues the runnable on the UI thread and returns at once.
		Display.getDefault().asyncExec(runnable);
	}	
}
