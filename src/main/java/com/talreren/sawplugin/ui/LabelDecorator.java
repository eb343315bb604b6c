/*
 * Decorates workbench labels of resources that a SAWPluginProvider manages: decorateImage overlays
 * corner badges on the icon, and decorateText appends remote details to project labels and the
 * status label to file labels. Badged images are kept in the plugin's shared image registry, keyed
 * by the base image plus the badge icon paths, so each combination is built once. When a project
 * label is first drawn while its provider is enabled, updateResourceInfo runs once and then the
 * provider is disabled. The static refresh finds the registered decorator through the decorator
 * manager and posts a label-change event to the display thread.
 */
package com.talreren.sawplugin.ui;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.actions.ResourceFilter;
import com.talreren.sourceanywhere.StringList;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IDecoratorManager;

/**
 * Both decorate methods first filter the element the same way: they return the input unchanged for
 * non-resources, the workspace root, resources without a provider, ignored files and resources
 * outside the mount point.
 */
@SuppressWarnings("unchecked")
public final class LabelDecorator extends org.eclipse.jface.viewers.LabelProvider implements
	ILabelDecorator
{
	
	/**
	 * Badged images go into the plugin-wide registry, so other code using that registry sees the
	 * same entries under the keys from createKey.
	 */
	private final ImageRegistry m_cachedImages = SAWPlugin.getSharedInstance().getImageRegistry();
	
	/**
	 * The decorator manager; cached after the first lookup.
	 */
	private static IDecoratorManager m_decoratorManager = null;
	
	/**
	 * Accepts a resource only if it is not ignored and lies under the mount point;
	 * updateResourceInfo uses it to decide between updating and connecting.
	 */
	private final static ResourceFilter VALIDATOR = new ResourceFilter()
	{
		public boolean isValid(IResource resource)
		{
			if (SAWPluginProvider.isIgnoredFile(resource))
				return false;
		
			return UiUtils.isUnderMountPoint(resource);
		}
	};

	/**
	 * @see org.eclipse.jface.viewers.ILabelDecorator#decorateImage(org.eclipse.swt.graphics.Image, java.lang.Object)
	 */
	public Image decorateImage(Image image, Object element) {
		final IResource resource = getResource(element);
		
		if (resource == null || resource.getType() == IResource.ROOT)
			return image;
		
		final SAWPluginProvider provider = getProvider(resource);
		
		if (null == provider || SAWPluginProvider.isIgnoredFile(resource))
			return image;
		
		try {
			
			if (false == UiUtils.isUnderMountPoint(resource)) {
				return image;
			}
			
			// Parallel lists: the badge descriptor and its icon path sit at the same index, and
			// the paths become the cache key.
			final java.util.List badges = new ArrayList(2);
			final java.util.List keys = new ArrayList(2);
			
			final ResourceStatus status = provider.getResourceState(resource);
			final java.net.URL bundleRoot = SAWPlugin.getSharedInstance().getBundleRoot();
			
			// Without a bundle root the icon URLs cannot be built, so the plain image is returned.
			if (bundleRoot == null)
				return image;
			
			switch (resource.getType()) {
				case IResource.PROJECT:					
					// Projects and, in the default case, folders get their status object forced to
					// dirty with an empty label before the badge is chosen.
					status.setDirty(true);
					status.setLabel("");					

					badges.add(ImageDescriptor.createFromURL(new URL(bundleRoot, "icons/mapped.gif")));
					keys.add("icons/mapped.gif");
					break;
				case IResource.FILE:
					// For files the label takes priority over the dirty flag; a file with neither
					// keeps its plain image and creates no cache entry.
					if (status.hasLabel()) {
						badges.add(ImageDescriptor.createFromURL(new URL(bundleRoot, "icons/checkedout_ov.gif")));
						keys.add("icons/checkedout_ov.gif");
						
					} else if (status.isDirty()) {
						badges.add(ImageDescriptor.createFromURL(new URL(bundleRoot, "icons/version_controlled.gif")));
						keys.add("icons/version_controlled.gif");
												
					} else {
						return image;
					}
					
					break;
				default :
					status.setDirty(true);
					status.setLabel("");
					badges.add(ImageDescriptor.createFromURL(new URL(bundleRoot, "icons/version_controlled.gif")));
					keys.add("icons/version_controlled.gif");
					break;
			}
			
			// For example, a base image whose hashCode is 1234 with the mapped badge gives the key
			// "1234@icons/mapped.gif".
			final String key = createKey(image, keys);
			Image cached = m_cachedImages.get(key);
			
			if (cached == null) {
				// The overlay is built at the base image's own width and height.
				final Point size = new Point(image.getBounds().width, image.getBounds().height);
				cached = new CornerBadgeDescriptor(
				   image.getImageData(), 
				   (ImageDescriptor[]) badges.toArray(new ImageDescriptor[badges.size()]),
				   size).createImage();
				m_cachedImages.put(key, cached);
			}
			
			return cached;
		
		} catch (Exception ex) {
			ex.printStackTrace();
			return image;
		}
	}
	
	/**
	 * @see org.eclipse.jface.viewers.ILabelDecorator#decorateText(java.lang.String, java.lang.Object)
	 */
	public String decorateText(String text, Object element)
	{
		final IResource resource = getResource(element);
		
		if (resource == null || resource.getType() == IResource.ROOT)
			return text;
		
		final SAWPluginProvider provider = getProvider(resource);
		
		if (null == provider || SAWPluginProvider.isIgnoredFile(resource))
			return text;
		
		try {
			
			if (false == UiUtils.isUnderMountPoint(resource)) {
				return text;
			}
			
			final ResourceStatus status = provider.getResourceState(resource);
			String label;
			StringBuffer result = new StringBuffer(text);
			
			if (resource.getType() == IResource.PROJECT) {
				// The "(default package)" label is compared case-insensitively and left as it is.
				if (text.compareToIgnoreCase("(default package)") == 0)
					return text;
				
				// append remote information to
				// the project's label
				if (provider.getEnabled()) {
					// Resource info is refreshed only while the provider is enabled; disabling it
					// afterwards means later label requests skip the update.
					updateResourceInfo(provider);
					provider.setEnabled(false);
				}
				
				String dbName = "";
				String userName = "";
				String remote = "";
				
				dbName = UiUtils.getDatabaseAlias(provider);
				userName = UiUtils.getUsername(provider);
				remote = UiUtils.getRemoteMountPoint(provider);
				
				// If any of the three values is empty, the label gets no suffix.
				if (dbName.compareTo("") == 0 || userName.compareTo("") == 0 || remote.compareTo("") == 0)
					return result.toString();
				
				// For example, alias "db", user "dev" and remote "$/proj" turn "MyProj" into
				// "MyProj  (db--dev--$/proj)".
				String projectDetails = new StringBuffer().append(dbName).append("--").append(userName).append("--").append(remote).toString();
				result.append("  (").append(projectDetails);
				result.append(")");
				return result.toString();
								
			} else if (resource.getType() == IResource.FILE) {
				label = status.getLabel();
				 
				// A file with status label "v2" is shown as "Foo.java  (v2)"; an empty label
				// leaves the text unchanged.
				if (label.compareToIgnoreCase("") != 0)
					result.append("  (").append(label).append(")");
				else
					return text;
				
				return result.toString();
			} else if (resource.getType() == IResource.FOLDER) {
				// Folders keep their text, and other types fall through to the final return.
				return result.toString();
			}
		} catch (Exception ex) {
			return text;
		}
		
		return text;
	}
	
	/**
	 * Wraps the provider's project in a one-element array and filters it with VALIDATOR. A
	 * rejected project triggers provider.connect() instead of an update. Otherwise the remote
	 * mount point must start with "$/", the project's remote path is resolved, and
	 * updateResourcePaths runs under the noUpdateRunning guard.
	 */
	public static void updateResourceInfo(SAWPluginProvider provider)
	{
		final List validElements = new ArrayList();
		final IProject project = provider.getProject();
		if(null == project)
			return;
		validElements.add(project);
		
		final IResource[] valids = (IResource[])validElements.toArray(new IResource[validElements.size()]);
		if(valids == null || valids.length != 1)
			return;
			
		final IResource[] projects = UiUtils.filterValidResources(valids, VALIDATOR);
		if(projects == null || projects.length <= 0)
		{
			provider.connect();
			return;
		}

		final StringList remotePaths = new StringList();
		
		/* get each discrete remote path */
		String remoteMountPoint = UiUtils.getRemoteMountPoint(provider);
		if (! remoteMountPoint.startsWith("$/"))
			return;
		
		for (int i = 0; i < projects.length; ++i)
		{
			final String remotePath = UiUtils.resolveRemotePath(remoteMountPoint, projects[i]);

			remotePaths.add(remotePath);
		}
		
		/* update the resources from the collected remote paths */
		if (remotePaths.size() > 0)
		{
			/* proceed only if no update is already running */
			if (SAWPlugin.getSharedInstance().noUpdateRunning)
			{
				// Clearing the shared flag makes overlapping calls skip their update; the finally
				// block restores it even if the update throws.
				SAWPlugin.getSharedInstance().noUpdateRunning = false;
				try
				{
					UiUtils.updateResourcePaths(provider, projects, remotePaths);
				}
				finally
				{
					SAWPlugin.getSharedInstance().noUpdateRunning = true;
				}
			}
		}
	}
	
	private final static String createKey(Image image, java.util.List keys)
	{
		// Null inputs give an empty key.
		if (image == null || keys == null)
			return "";
		
		final int imageKey = image.hashCode();
		StringBuffer result = new StringBuffer();

		result.append(imageKey);
		
		for (int i = 0; i < keys.size(); ++i)
			result.append('@').append((String) keys.get(i));
		
		return result.toString();
	}

	/**
	 * Return a resource of an adaptable object.
	 */
	private IResource getResource(Object element)
	{
		if (element instanceof IResource)
			return (IResource) element;
		
		if (element instanceof IAdaptable )
			return ((IAdaptable) element).getAdapter(IResource.class);
	
		return null;
	}

	/**
	 * Obtain the LabelDecorator instance.
	 * This instance is available only when
	 * the decorator is enabled through the
	 * Workbench preferences.
	 *
	 * @see org.eclipse.ui.IDecoratorManager
	 * @see org.eclipse.jface.viewers.ILabelDecorator
	 */
	private static LabelDecorator getDecorator()
	{
		final IDecoratorManager manager = getDecoratorManager();

		// Returns null while the decorator is disabled in the workbench, so refresh then does
		// nothing.
		if (!manager.getEnabled("com.talreren.sawplugin.ui.LabelDecorator"))
		{
			return null;
		}

		return (LabelDecorator) manager.getLabelDecorator("com.talreren.sawplugin.ui.LabelDecorator");
	}
	
	public static void refresh(IResource resource)
	{
		final LabelDecorator decorator = getDecorator();
		
		if (decorator == null)
			return;
		
		decorator.fireLabelEvent(new LabelProviderChangedEvent(decorator, resource));
	}
	
	/**
	 * Obtain the decorator manager in a cacheable fashion.
	 *
	 * @return the decorator manager
	 */
	private static IDecoratorManager getDecoratorManager()
	{
		// The manager is looked up once and kept in the static field for later calls.
		if (m_decoratorManager == null)
			m_decoratorManager = SAWPlugin.getSharedInstance().getWorkbench().getDecoratorManager();

		return m_decoratorManager;
	}

	protected IPreferenceStore getPreferenceStore()
	{
		return SAWPlugin.getSharedInstance().getPreferenceStore();
	}
	
	private SAWPluginProvider getProvider(IResource resource) {
		return SAWPluginProvider.getProvider(resource);
	}
	
	private void fireLabelEvent(final LabelProviderChangedEvent labelEvent) {
		final Runnable runnable = new Runnable() {
			public void run() {
				fireLabelProviderChanged(labelEvent);
			}
		};
		
		// Listeners are notified later on the UI thread, so refresh can be called from any thread.
		Display.getDefault().asyncExec(runnable);
	}
}
