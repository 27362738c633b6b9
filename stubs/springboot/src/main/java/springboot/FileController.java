/*
 * Part of the Spring Boot stand-in application (see SpringBootApp): a multipart upload and a plain
 * download.
 */
package springboot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class FileController {

    @PostMapping(path = "/files", consumes = "multipart/form-data", produces = "text/plain")
    public String upload(@RequestPart("file") MultipartFile file, @RequestPart(required = false) String comment) {
        return file.getOriginalFilename() + " " + file.getSize() + " " + comment;
    }

    /** Reads a file from the local disk. */
    @GetMapping(path = "/files", produces = "!application/xml")
    public String read(@RequestParam String path) throws IOException {
        return new String(Files.readAllBytes(Path.of(path)));
    }
}
