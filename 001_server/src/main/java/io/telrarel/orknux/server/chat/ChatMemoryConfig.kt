package io.telrarel.orknux.server.chat

import javax.sql.DataSource
import org.springframework.ai.chat.memory.ChatMemoryRepository
import org.springframework.ai.chat.memory.repository.jdbc.JdbcChatMemoryRepository
import org.springframework.ai.chat.memory.repository.jdbc.SqliteChatMemoryRepositoryDialect
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** The chats' words are kept in Spring AI's chat memory, in the installation's SQLite database (table `spring_ai_chat_memory`). */
@Configuration
class ChatMemoryConfig {
    /**
     * The dialect sets the SQL the repository writes, so it has to match the SQLite database; each
     * chat's messages are stored under its conversation id.
     */
    @Bean
    fun chatMemoryRepository(data: DataSource): ChatMemoryRepository =
        JdbcChatMemoryRepository.builder().dataSource(data).dialect(SqliteChatMemoryRepositoryDialect()).build()
}
