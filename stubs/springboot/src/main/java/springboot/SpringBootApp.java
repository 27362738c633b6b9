/*
 * A small Spring Boot application (a stand-in, not product code) on which the agent's API discovery
 * runs: two REST controllers whose routes take path, query, header, matrix and multipart parameters.
 * Run: java [-Dserver.port=<port>] -jar springboot.jar
 */
package springboot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.UrlPathHelper;

@SpringBootApplication
public class SpringBootApp implements WebMvcConfigurer {

    public static void main(String[] args) {
        SpringApplication.run(SpringBootApp.class, args);
    }

    /** Keeps the ";name=value" segments in the path, so that matrix variables reach the handlers. */
    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        UrlPathHelper helper = new UrlPathHelper();
        helper.setRemoveSemicolonContent(false);
        configurer.setUrlPathHelper(helper);
    }
}
