/*
 * Part of the Spring Boot stand-in application (see SpringBootApp): items by path, query, header and
 * matrix parameters.
 */
package springboot;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.MatrixVariable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/items")
public class ItemController {

    @GetMapping(path = "/{id}", produces = "application/json")
    public Map<String, Object> get(@PathVariable long id,
                                   @RequestParam(defaultValue = "short") String view,
                                   @RequestHeader("X-Tenant") String tenant) {
        return Map.of("id", id, "view", view, "tenant", tenant);
    }

    @RequestMapping(path = "/search", method = {RequestMethod.GET, RequestMethod.POST}, params = "q",
                    headers = "!X-Legacy")
    public List<String> search(@RequestParam String q, @RequestParam(required = false) Integer limit) {
        return List.of(q, String.valueOf(limit));
    }

    /** /api/items/cars/audi;color=red;year=2020 */
    @GetMapping("/cars/{car}")
    public Map<String, Object> car(@PathVariable String car,
                                   @MatrixVariable(pathVar = "car") String color,
                                   @MatrixVariable(name = "year", pathVar = "car", required = false) Integer year) {
        return Map.of("car", car, "color", color, "year", String.valueOf(year));
    }
}
