/*
 * Empty marker interface for landscape models.
 */
package yo.lib.yogl.stage.model;

public interface ILandscapeModel {
}
