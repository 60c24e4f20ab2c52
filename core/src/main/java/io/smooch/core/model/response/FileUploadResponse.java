/*
 * Response whose data is the FileUploadDTO holding the uploaded message.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.FileUploadDTO;

import java.util.Map;

public class FileUploadResponse extends AbstractResponse<FileUploadDTO> {

    public FileUploadResponse(int status, Map<String, String> headers, FileUploadDTO data) {
        super(status, headers, data);
    }
}
