/*
 * Parallel per-sound tables indexed by sound id: the resource id to load, and an index into the
 * MIME type list.
 */
package unnamed;

public interface SoundIds {
    int[] SOUND_RESOURCE_IDS = {70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80};
    int[] SOUND_MIME_INDEX = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
}
